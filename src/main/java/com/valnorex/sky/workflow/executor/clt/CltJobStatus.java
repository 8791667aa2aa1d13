/*
 * Immutable snapshot of a command-line job's reported status text, integer progress and free-text
 * output, compared and hashed by all three fields. The public constructor sets the free text to an
 * empty string. withFreeText returns a copy that carries new text and keeps the same status and
 * progress.
 */
package com.valnorex.sky.workflow.executor.clt;

public class CltJobStatus
{
	final String status;
	final int progress;
	final String freeText;

	public CltJobStatus(String status, int progress)
	{
		this(status, progress, "");
	}

	CltJobStatus(String status, int progress, String freeText)
	{
		this.status = status;
		this.progress = progress;
		this.freeText = freeText;
	}

	public CltJobStatus withFreeText(String freeText)
	{
		return new CltJobStatus(this.status, this.progress, freeText);
	}

	public String getStatus()
	{
		return status;
	}

	public int getProgress()
	{
		return progress;
	}

	public String getFreeText()
	{
		return freeText;
	}

	/**
	 * equals and hashCode call methods on status and freeText, so both must be non-null for them
	 * to work.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		CltJobStatus that = (CltJobStatus) o;

		if (!status.equals(that.status))
		{
			return false;
		}
		if (progress != that.progress)
		{
			return false;
		}
		return freeText.equals(that.freeText);

	}

	@Override
	public int hashCode()
	{
		int result = status.hashCode();
		result = 31 * result + progress;
		result = 31 * result + freeText.hashCode();
		return result;
	}

	@Override
	public String toString()
	{
		return "CltJobStatus{" +
				"status='" + status + '\'' +
				", progress='" + progress + '\'' +
				", freeText='" + freeText + '\'' +
				'}';
	}
}

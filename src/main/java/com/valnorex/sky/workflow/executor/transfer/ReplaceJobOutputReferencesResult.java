package com.valnorex.sky.workflow.executor.transfer;

import java.util.List;

/**
 * Outcome of replacing job output references in one parameter value. Lists are kept as passed.
 * failOnMissingInput calls isEmpty on both, so they must not be null.
 */
public class ReplaceJobOutputReferencesResult {

  private final List<String> updatedValues;
  private final boolean hasJobOutputReferences;
  private final List<String> missingJobOutputErrors;

  
  public ReplaceJobOutputReferencesResult (List<String> updatedValues, boolean hasJobOutputReferences, List<String> missingJobOutputErrors) {
    this.updatedValues = updatedValues;
    this.hasJobOutputReferences = hasJobOutputReferences;
    this.missingJobOutputErrors = missingJobOutputErrors;
  }
  
  /**
   * 
   * @return The input value(s) where all JobOutput references have been replaced with the current
   *         local file names.
   */
  public List<String> getUpdatedValues() {
    return updatedValues;
  }
  
  /**
   * @return true if the original value contains job output references.
   */
  public boolean hasJobOutputReferences () {
    return hasJobOutputReferences;
  }
  
  /**
   * @return if this value contains jobOutputUrls which could not be replaced, an error message is
   *         added to this List.
   */
  public List<String> getMissingJobOutputErrors () {
    return missingJobOutputErrors;
  }
}

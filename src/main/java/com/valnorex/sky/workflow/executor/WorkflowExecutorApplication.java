package com.valnorex.sky.workflow.executor;

import com.valnorex.sky.metrics.reporting.ApplicationMetricService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the executor: it takes one job from the job handler, runs it and exits.
 */
public final class WorkflowExecutorApplication {

	private WorkflowExecutorApplication() {
	}

	public static void main(String[] args) {
		try (AnnotationConfigApplicationContext context = createContext()) {
			context.getBean(WorkflowExecutor.class).run();
		}
		// The executor's own threads have ended here; this also ends any that a library left running.
		System.exit(0);
	}

	static AnnotationConfigApplicationContext createContext() {
		return new AnnotationConfigApplicationContext(WorkflowExecutorConfig.class, ApplicationMetricService.class);
	}
}

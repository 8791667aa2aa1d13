package com.valnorex.sky.workflow.executor;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Without a base package, the scan covers this class's package and its subpackages.
 */
@Configuration
@ComponentScan
public class WorkflowExecutorConfig {
}

/*
 * Spring configuration that registers the components found in this package and below, and loads
 * application.properties from the classpath.
 */
package com.valnorex.sky.workflow.executor;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan
@PropertySource("classpath:application.properties")
public class WorkflowExecutorConfig {
}

/*
 * Switches scale-in protection on or off for the current EC2 instance. It first asks the instance
 * information whether it runs inside EC2, then looks up the instance's autoscaling group, then
 * sets the flag for that instance in that group. Each call builds a new autoscaling client for the
 * instance's region and makes two API calls. Errors are only logged, so the caller goes on whether
 * or not the protection changed.
 */
package com.valnorex.sky.workflow.executor.lifecycle;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.AmazonAutoScalingClientBuilder;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingInstancesRequest;
import com.amazonaws.services.autoscaling.model.SetInstanceProtectionRequest;
import com.zalvevio.api.base.logging.InstanceInformationAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Sets the scale-in protection of this EC2 instance in its autoscaling group. Outside EC2 there is
 * no instance to protect. Failures are logged, not thrown.
 */
@Component
public class TerminationProtectionControlAdapter implements TerminationProtectionControlPort {

  private static final Logger LOGGER = LoggerFactory.getLogger(TerminationProtectionControlAdapter.class);

  @Override
  public void setTerminationProtection(boolean shouldProtect) {
    InstanceInformationAdapter instance = InstanceInformationAdapter.getInstance();
    // Outside EC2 there is no instance id or group to look up, so the call logs and returns before
    // any client is built.
    if (!instance.runningInsideEC2()) {
      LOGGER.info("Termination protection {}: not running inside EC2, no instance to protect", shouldProtect ? "on" : "off");
      return;
    }
    try {
      AmazonAutoScaling autoScaling = AmazonAutoScalingClientBuilder.standard().withRegion(instance.getRegion().getName()).build();
      String instanceId = instance.getInstanceId();
      // The first entry is taken. An instance that belongs to no group gives an empty list, and
      // get(0) then throws IndexOutOfBoundsException, which the catch below logs.
      String group = autoScaling.describeAutoScalingInstances(new DescribeAutoScalingInstancesRequest().withInstanceIds(instanceId))
          .getAutoScalingInstances().get(0).getAutoScalingGroupName();
      autoScaling.setInstanceProtection(new SetInstanceProtectionRequest().withAutoScalingGroupName(group).withInstanceIds(instanceId)
          .withProtectedFromScaleIn(shouldProtect));
      LOGGER.info("Termination protection {} for instance {} in group {}", shouldProtect ? "on" : "off", instanceId, group);
    } catch (RuntimeException e) {
      LOGGER.error("Unable to set termination protection " + (shouldProtect ? "on" : "off"), e);
    }
  }
}

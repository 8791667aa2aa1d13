package com.valnorex.sky.workflow.executor.lifecycle;

/**
 * Lets the executor tell the hosting backend whether its compute resources may currently be
 * terminated. What protection means is left to the implementation.
 */
public interface TerminationProtectionControlPort {

  /**
   * Sets termination protection. The cloud backend (hosting resources) that the executor script
   * operates on, may apply protection mechanisms to prevent termination of protected ressources,
   * before shutting down the compute resources (e.g. aws vm). This port allows to inform the cloud
   * backend about the protection state.
   * 
   * @param shouldProtect Set this to true, before doing any processing that cannot be immediately
   *          cancelled. Set to false, when completing in case job can complete with minimal risk of
   *          data loss.
   */
  void setTerminationProtection(boolean shouldProtect);

}

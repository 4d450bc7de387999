/*
 * Builds, at most once, the call definition for the unary FetchEligibleCampaigns method of the
 * InAppMessagingSdkServing service, and wraps a channel in a blocking stub whose
 * fetchEligibleCampaigns sends a LoginSessionInfo and returns EligibleCampaigns.
 */
package app.inappmessaging.grpc;

import ad.Y_2;

public abstract class InAppMessagingSdkServingGrpc {
  /**
   * Volatile, so a value written inside the lock is seen by threads that read it without locking.
   */
  private static volatile Y_2 fetchEligibleCampaignsMethod;

  public static Y_2 getFetchEligibleCampaignsMethod() {
    Y_2 fetchEligibleCampaignsMethod;
    if ((fetchEligibleCampaignsMethod = InAppMessagingSdkServingGrpc.fetchEligibleCampaignsMethod) == null) {
      synchronized (InAppMessagingSdkServingGrpc.class) {
        // Checked again under the class lock so that two threads passing the first check together
        // build it only once.
        if ((fetchEligibleCampaignsMethod = InAppMessagingSdkServingGrpc.fetchEligibleCampaignsMethod) == null) {
          fetchEligibleCampaignsMethod = (InAppMessagingSdkServingGrpc.fetchEligibleCampaignsMethod = Y_2.g().f(Y_2.d_2.UNARY).b(Y_2.b("google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingSdkServing", "FetchEligibleCampaigns")).e(true).c(fd.b_2.b(LoginSessionInfo.getDefaultInstance())).d(fd.b_2.b(EligibleCampaigns.getDefaultInstance())).a());
        }
      }
    }
    return fetchEligibleCampaignsMethod;
  }
  
  public static BlockingStub newBlockingStub(final ad.d_2 channel) {
    // The factory builds a BlockingStub from a channel and call options, and it can call the
    // private constructor because it sits in the enclosing class.
    return (BlockingStub)gd.a_2.e(new gd.b_2.a_2() {
        @Override
        public BlockingStub a(final ad.d_2 channel, final ad.c_2 callOptions) {
          return new BlockingStub(channel, callOptions);
        }
      }, channel);
  }
  
  public static final class BlockingStub extends gd.a_2 {
    @Override
    protected BlockingStub a(final ad.d_2 channel, final ad.c_2 callOptions) {
      return new BlockingStub(channel, callOptions);
    }
    
    public EligibleCampaigns fetchEligibleCampaigns(final LoginSessionInfo loginSessionInfo) {
      // The cast matches the EligibleCampaigns default instance the method was built with.
      return (EligibleCampaigns)gd.c_2.b(this.c(), getFetchEligibleCampaignsMethod(), this.b(), loginSessionInfo);
    }

    private BlockingStub(final ad.d_2 channel, final ad.c_2 callOptions) {
      super(channel, callOptions);
    }
  }
}

// Stand-in for the support SDK's user identity (zendesk.core.Identity).
package zendesk.core;

public interface Identity {
    String getName();

    String getEmail();
}

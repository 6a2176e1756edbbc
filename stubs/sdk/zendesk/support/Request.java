// Stand-in for the support SDK's created support request (zendesk.support.Request).
package zendesk.support;

public class Request {
    private Long id;

    public Long getId() {
        return id;
    }
}

// Stand-in for the support SDK's help center section (zendesk.support.Section).
package zendesk.support;

public class Section {
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

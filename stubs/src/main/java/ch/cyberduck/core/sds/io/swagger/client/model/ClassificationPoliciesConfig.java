/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sds.io.swagger.client.model;

/**
 * Classification policies of the server
 */
public class ClassificationPoliciesConfig {
    private ShareClassificationPolicies shareClassificationPolicies = new ShareClassificationPolicies();

    public ShareClassificationPolicies getShareClassificationPolicies() {
        return shareClassificationPolicies;
    }

    /**
     * Policies for shares
     */
    public static class ShareClassificationPolicies {
        private ClassificationRequiresSharePassword classificationRequiresSharePassword = new ClassificationRequiresSharePassword();

        public ClassificationRequiresSharePassword getClassificationRequiresSharePassword() {
            return classificationRequiresSharePassword;
        }
    }

    /**
     * Lowest classification that needs a share password, 0 for none
     */
    public static class ClassificationRequiresSharePassword {
        private Integer value = 0;

        public Integer getValue() {
            return value;
        }
    }
}

/*
 * Value object holding whether a security check found an issue and the message code for it.
 * Equality, hashing and the text form all use both fields, so results with the same flag and
 * message compare equal.
 */
package app.security;

public final class SecurityCheckResult {
    private final String issueMsg;

    private final boolean issueDetected;

    public SecurityCheckResult(boolean issueDetected, String issueMsg) {
        this.issueDetected = issueDetected;
        this.issueMsg = issueMsg;
    }

    public String getIssueMsg() {
        return this.issueMsg;
    }

    public boolean isIssueDetected() {
        return this.issueDetected;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SecurityCheckResult)) return false;
        final SecurityCheckResult other = (SecurityCheckResult) o;
        if (this.isIssueDetected() != other.isIssueDetected()) return false;
        final Object this$issueMsg = this.getIssueMsg();
        final Object other$issueMsg = other.getIssueMsg();
        // A null message equals only another null message; otherwise String.equals decides.
        if (this$issueMsg == null ? other$issueMsg != null : !this$issueMsg.equals(other$issueMsg)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // Each field is folded in by multiplying by 59: the flag adds 79 when true and 97 when
        // false, and a null message adds 43, so equal results always hash the same.
        result = result * PRIME + (this.isIssueDetected() ? 79 : 97);
        final Object $issueMsg = this.getIssueMsg();
        result = result * PRIME + ($issueMsg == null ? 43 : $issueMsg.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SecurityCheckResult(issueDetected=" + this.isIssueDetected() + ", issueMsg=" + this.getIssueMsg() + ")";
    }
}

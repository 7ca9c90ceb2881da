/**
 * Holds one SMS order's free and charged message details plus status and attempt bookkeeping, and
 * renders the descriptive fields as labelled text lines.
 */
public final class SmsOrder
{
    public String freeNumber;
    public String freeContent;
    public String chargeNumber;
    public String chargeContent;
    public String chargeTip;
    public int chargeCount;
    public int chargePrice;
    public boolean optional;
    public int status;
    public int attempts;
    public long timestamp;
    
    /**
     * String fields start empty rather than null, so toString never prints "null" for an unset
     * string; counts, price, optional and timestamp keep Java's zero or false defaults.
     */
    public SmsOrder() {
        this.freeNumber = "";
        this.freeContent = "";
        this.chargeNumber = "";
        this.chargeContent = "";
        this.chargeTip = "";
        this.status = 0;
        this.attempts = 0;
    }
    
    /**
     * Emits seven label-value lines in fixed order; status, attempts, optional and timestamp are
     * left out.
     */
    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(new StringBuffer("\u514d\u8d39\u53f7\u7801:").append(this.freeNumber).append("\n").toString());
        sb.append(new StringBuffer("\u514d\u8d39\u5185\u5bb9:").append(this.freeContent).append("\n").toString());
        sb.append(new StringBuffer("\u6536\u8d39\u53f7\u7801:").append(this.chargeNumber).append("\n").toString());
        sb.append(new StringBuffer("\u6536\u8d39\u5185\u5bb9:").append(this.chargeContent).append("\n").toString());
        sb.append(new StringBuffer("\u6536\u8d39\u6761\u6570:").append(this.chargeCount).append("\n").toString());
        sb.append(new StringBuffer("\u6536\u8d39\u5355\u4ef7:").append(this.chargePrice).append("\n").toString());
        // The doubled newline leaves a blank line after each order, so concatenated orders stay
        // visually separated.
        sb.append(new StringBuffer("\u6536\u8d39\u63d0\u793a\u8bed:").append(this.chargeTip).append("\n\n").toString());
        return sb.toString();
    }
}

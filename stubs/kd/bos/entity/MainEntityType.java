package kd.bos.entity;

/* Stand-in for the host platform (kd.bos): a main entity: main-org and bill-number property names. */
public class MainEntityType extends EntityType {
    private String mainOrg = "org";
    private String billNo = "billno";

    public MainEntityType(String name) {
        super(name);
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}

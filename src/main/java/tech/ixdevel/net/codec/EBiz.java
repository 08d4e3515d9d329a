/*
 * Business type carried in three bits of a frame's first byte; each constant holds its wire value.
 */
package tech.ixdevel.net.codec;

public enum EBiz {
    BIZ_ILLEGAL(0),
    BIZ_DATA(1),
    BIZ_SYS(2),
    BIZ_MONITOR(3);
    private int value = 0;
    private EBiz(int value) {
        this.value = value;
    }

    /**
     * Values outside 0 to 3 fall back to BIZ_ILLEGAL.
     */
    public static EBiz valueOf(int value) {
        switch (value) {
            case 0:
                return BIZ_ILLEGAL;
            case 1:
                return BIZ_DATA;
            case 2:
                return BIZ_SYS;
            case 3:
                return BIZ_MONITOR;
            default:
                return BIZ_ILLEGAL;
        }
    }

    public int value() {
        return this.value;
    }
}

/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.common.constants.newhismodel;

/**
 * History-model templates an entity can inherit from: linear time sequence (one current version
 * per period) and non-linear time sequence.
 */
public enum EnumEntityTpl {

    LINETIMESEQ_TPL("hbp_linetimeseqtpl"),
    NONLINETIMESEQ_TPL("hbp_nonlinetimeseqtpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    /** The template entity number. */
    public String getNumber() {
        return number;
    }
}

/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * An application: id, number, name, its cloud's number, and whether it is a real runtime app.
 */
public class AppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private LocaleString name;
    private String cloudNum;
    private boolean realRuntime = true;

    public AppInfo(String id, String number, LocaleString name, String cloudNum) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.cloudNum = cloudNum;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getCloudNum() {
        return cloudNum;
    }

    public boolean isRealRuntime() {
        return realRuntime;
    }

    public void setRealRuntime(boolean realRuntime) {
        this.realRuntime = realRuntime;
    }
}

/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.inte.api;

import java.io.Serializable;

/** An enabled language: its number (such as zh_CN) and name. */
public class EnabledLang implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private String name;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }
}

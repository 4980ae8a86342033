/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

/** Languages enabled for multi-language texts: every language of Lang, in its order. */
public class InteServiceHelper {

    public static List<EnabledLang> getMultiLangEnabledLang() {
        List<EnabledLang> list = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            EnabledLang e = new EnabledLang();
            e.setNumber(lang.name());
            e.setName(lang.name());
            list.add(e);
        }
        return list;
    }
}

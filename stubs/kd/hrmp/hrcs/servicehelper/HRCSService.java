/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hrmp.hrcs.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

/** The hrcs service IHRCSService: the prompt texts configured per form and control (a run configures them). */
public class HRCSService {

    private static final Map<String, List<String>> PROMPTS = new ConcurrentHashMap<>();

    /** Configures the prompt texts of a control of a form. */
    public static void putPromptContent(String formId, String controlKey, List<String> texts) {
        PROMPTS.put(formId + "#" + controlKey, new ArrayList<>(texts));
    }

    /** The prompt texts of the control of the form (empty when none are configured). */
    public List<String> queryPromptContent(String formId, String controlKey, DynamicObject data) {
        List<String> texts = PROMPTS.get(formId + "#" + controlKey);
        return texts == null ? new ArrayList<String>() : new ArrayList<>(texts);
    }
}

/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.function.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;

/**
 * The functions an application offers in formula expressions.
 */
public class HRFunctionHelper {

    /**
     * The function groups of the application, each with its functions as children.
     * TODO behaviour: no function is defined yet (a function is a public method of
     * ReportFunctionExecuteService, see FunctionSubPageService); the list is empty.
     */
    public static Optional<List<FunctionItem>> getFuncItemList(String bizAppNumber) {
        return Optional.of(new ArrayList<FunctionItem>());
    }
}

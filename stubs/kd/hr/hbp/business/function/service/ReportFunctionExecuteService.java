/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.function.service;

/**
 * Executes the functions of report formulas: FunctionSubPageService.preExecuteExpr, given this
 * class's name, calls a function NAME(args) as the public method of that name (ignoring case)
 * with as many parameters.
 * TODO behaviour: no function is defined yet.
 */
public class ReportFunctionExecuteService {
}

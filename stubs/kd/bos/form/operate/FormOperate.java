/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.operate;

/** An operation run from a form view (invokeOperation or a toolbar item); the view runs it. */
public class FormOperate extends AbstractOperate {
}

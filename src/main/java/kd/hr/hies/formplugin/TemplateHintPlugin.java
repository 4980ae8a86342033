/*
 * Fills the "hintap" hint control before data binding. It asks the "hrcs" service's
 * queryPromptContent for prompt text for this entity, the hint key and the current data entity,
 * then takes the first string. It rewrites each image source in that text to an absolute URL under
 * the domain context. An empty result or blank text leaves the hint untouched.
 */
package kd.hr.hies.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.util.MethodUtil;

import org.apache.commons.lang3.StringUtils;

/**
 *@Description 动态模板提示框
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateHintPlugin extends AbstractFormPlugin {

    private static final Log LOG = LogFactory.getLog(TemplateHintPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<String> tipsResult = (List<String>)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSService", "queryPromptContent",
                new Object[]{this.getModel().getDataEntityType().getName(),"hintap", getModel().getDataEntity()});
        if(CollectionUtils.isEmpty(tipsResult)){
            return;
        }
        String tips = tipsResult.get(0);
        if(StringUtils.isBlank(tips)){
            return;
        }
        List<String> imgUrls = MethodUtil.getImageSrcs(tips);
        for (String imgUrl : imgUrls) {
            String imagePath = imgUrl;
            // Relative sources get a leading slash before the domain context URL is prefixed, so
            // "img/a.png" becomes that URL plus "/img/a.png". String.replace changes every
            // occurrence of the source in the text.
            if(!imgUrl.startsWith("/")){
                imagePath = "/" + imgUrl;
            }
            String imageFullUrl = UrlService.getDomainContextUrl() + imagePath;
            tips = tips.replace(imgUrl, imageFullUrl);
        }
        Hint hinTap = this.getControl("hintap");
        hinTap.setConent(tips);
    }
}

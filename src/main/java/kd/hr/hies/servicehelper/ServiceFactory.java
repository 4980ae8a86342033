/*
 * Maps a service interface to a shared implementation instance using a static registry of
 * implementation class names, filled once when the class loads. Lookups by Class use the simple
 * name as the key, and unknown names raise a localized business exception.
 */
package kd.hr.hies.servicehelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.mservice.HIESServiceImpl;

@ExcludeFromJacocoGeneratedReport
public class ServiceFactory {

	private static Map<String, String> serviceMap;
	static {
		serviceMap = new HashMap<>();
		serviceMap.put("IHIESService", HIESServiceImpl.class.getName());
	}

	public static <T> T getService(Class<T> clazz) {
		// Only the simple name is used, so IHIESService.class looks up "IHIESService" and gets
		// HIESServiceImpl. The cast is unchecked, so two interfaces with the same simple name
		// would share one entry.
		return (T) getService(clazz.getSimpleName());
	}

	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// A null result means the name was never registered.
		if (className == null) {
			throw new KDBizException(String.format(Locale.ROOT, ResManager.loadKDString("未找到%s对应的服务实现。",HiesCommonRes.ServiceFactory_1.resId(),
			        "hrmp-hies-common"), serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}

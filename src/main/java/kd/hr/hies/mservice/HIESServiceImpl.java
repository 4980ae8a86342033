package kd.hr.hies.mservice;

/**
 * 引入引出公共微服务实现，由 ServiceFactory 以 "IHIESService" 注册并按单例创建
 */
public class HIESServiceImpl {

    /**
     * Holds no state, so the single shared instance needs no locking.
     */
    public HIESServiceImpl() {
    }
}

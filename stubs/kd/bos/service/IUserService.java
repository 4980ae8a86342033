/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.service;

/** User service of a model; the project only passes it on. */
public interface IUserService {

    static IUserService getDefInstance() {
        return new IUserService() {
        };
    }
}

/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
    String scriptName() default "";
}

// Stand-in for the vendor SDK's SdkDeprecated marker annotation.
package kd.sdk.annotation;

public @interface SdkDeprecated {
}

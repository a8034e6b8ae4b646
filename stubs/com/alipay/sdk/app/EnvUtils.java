/*
 * Stand-in for the Alipay SDK (billing): the gateway environment. The stand-in reaches no gateway,
 * so the choice is only kept.
 */
package com.alipay.sdk.app;

public class EnvUtils {
	public enum EnvEnum {
		/**
		 * The Alipay SDK's enum also offers SANDBOX.
		 */
		ONLINE
	}

	private static EnvEnum env = EnvEnum.ONLINE;

	public static void setEnv(EnvEnum e) {
		env = e;
	}
}

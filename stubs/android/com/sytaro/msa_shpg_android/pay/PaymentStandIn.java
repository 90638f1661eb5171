/*
 * Stand-in for the billing service behind PayActivity: the real payment service can't be had
 * here. It takes an order and always answers "unpaid"; nothing is charged and nothing leaves
 * the machine. Only a test may switch the answer to "paid", with setPaidForTest.
 */
package com.sytaro.msa_shpg_android.pay;

public final class PaymentStandIn {
	private static volatile boolean paidForTest = false;

	private PaymentStandIn() {
	}

	/**
	 * Hands the order (trade number and fee) to the payment service and returns whether it was
	 * paid: always false, unless a test has called setPaidForTest(true).
	 */
	public static boolean pay(String tradeNo, String fee) {
		return tradeNo != null && !tradeNo.isEmpty() && paidForTest;
	}

	/** For tests only. */
	public static void setPaidForTest(boolean paid) {
		paidForTest = paid;
	}
}

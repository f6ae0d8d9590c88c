package com.pelvonia.hyperion.iab;

/**
 * The constants keep the order of the billing service's codes, so ordinal() is the code.
 */
public class IABConsts {

	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * An index out of range gives CANCELED.
		 */
		public static PurchaseState valueOf(int aIndex) {
			PurchaseState[] values = PurchaseState.values();
			if (aIndex < 0 || aIndex >= values.length)
				return CANCELED;
			return values[aIndex];
		}
	}

	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR,
		RESULT_IAB_SERVER_EXCEPTION;

		/**
		 * An index out of range gives RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int aIndex) {
			ResponseCode[] values = ResponseCode.values();
			if (aIndex < 0 || aIndex >= values.length)
				return RESULT_ERROR;
			return values[aIndex];
		}
	}
}

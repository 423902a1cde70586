package com.tencent.mobileqq.openpay.data.pay;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

/** Stand-in for the QQ wallet SDK's payment response: serialNumber names the trade. */
public class PayResponse extends BaseResponse {
	public String serialNumber;
}

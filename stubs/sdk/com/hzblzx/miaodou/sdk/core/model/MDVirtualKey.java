// Stand-in for the Miaodou door SDK's virtual key: the five values a key is made from.
package com.hzblzx.miaodou.sdk.core.model;

public class MDVirtualKey {
	public String userId;
	public String name;
	public String community;
	public String keyId;

	public MDVirtualKey(String userId, String name, String community, String keyId) {
		this.userId = userId;
		this.name = name;
		this.community = community;
		this.keyId = keyId;
	}
}

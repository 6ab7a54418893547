/*
 * A play address and its type, serializable under a fixed version id.
 */
package com.belvilor.android.framework.store.model;

import java.io.Serializable;

public class PlayUrl implements Serializable {

	private static final long serialVersionUID = 1L;

	public String url;
	/** 8: 站外解析，其他: 第三方CDN */
	public int type;
}

/*
 * Comm callback that also receives a batch's JSONArray results with its execId.
 */
package com.tornetia;

import org.json.JSONArray;

public interface BatchCommCallback extends CommCallback
{
	public void onCommResponse(String execId, JSONArray results);
}

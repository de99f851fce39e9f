package com.Zaltero.Mobile.PDF;

public interface EMBRelaseCallBack {
	
	//release complete,and also sign emb_size
	public void EMBReleaseComplete(int release_emb_size);
}

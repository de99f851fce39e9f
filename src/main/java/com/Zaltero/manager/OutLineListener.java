package com.Zaltero.manager;

import com.Zaltero.Native.BookMarkNode;

import java.util.ArrayList;

/**
 * OutLine更新监听器
 * OutLine Listener, used to update the OutLine
 * 
 */
public interface OutLineListener {
	/**
	 * 当有节点被点击时调用该函数请求更新的数据
	 * Call this function when a node is clicked to request new data
	 * @param element selected node element
	 * @return result Data required to update the view
	 */
	public ArrayList<BookMarkNode> updateOutLineAdapter(BookMarkNode element);

	/**
	 * 点击父节点时调用该函数请求父目录状态更改数据 Call this function to request the parent directory status data change if the parent node is
	 * clicked
	 * 
	 * @param position  The parent node's location
	 * @return 更改后的数据 Data change
	 */
	public ArrayList<BookMarkNode> updateOutLineByParents(int position);

}

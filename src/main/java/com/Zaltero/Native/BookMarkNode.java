/*
 * Walks a document's bookmark tree lazily. Each node stores one bookmark's native address plus its
 * depth, and children and siblings are fetched on demand through BaseDocument calls that fill a
 * Reciever. The title and destination page are fetched on first request and then cached in the
 * node. A null parent is queried with address 0 and yields level-0 nodes.
 */
package com.Zaltero.Native;

public class BookMarkNode
{
	public int nodeLevel = 0;
	private int DestPage = -1;
	private Point pagePosition = null;
	private String bookMarktitle = null;
	private int nodeAddress = 0;

	private BookMarkNode() {
		this.bookMarktitle = null;
		this.DestPage = -1;
		this.nodeAddress = 0;
	}

	public String toString() {
		return "BookMarkNode[" + this.bookMarktitle + ",nodeLevel " + this.nodeLevel + ",DestPage " + this.DestPage + ",pagePosition " + this.pagePosition + "]";
	}

	/**
	 * Returns null when the call fails or the received address is 0. Otherwise the level is the
	 * parent's level plus one; for example, a child of a level-0 node gets 1.
	 */
	public static BookMarkNode CreateFromParentBookMark(BaseDocument document, BookMarkNode parentMark) {
		if (document == null) {
			return null;
		}

		BookMarkNode node = new BookMarkNode();
		Reciever reci = new Reciever();
		int err = document.BookMarkGetFirstChild(parentMark == null ? 0 : parentMark.nodeAddress, reci);
		if ((err == 0) && (reci.mRecieveValue != 0)) {
			node.nodeLevel = (parentMark == null ? 0 : parentMark.nodeLevel + 1);
			node.nodeAddress = reci.mRecieveValue;
		} else
			node = null;
		return node;
	}

	/**
	 * The sibling keeps the same level. Error or a 0 address gives null, so a caller can loop on
	 * this until null to visit every sibling.
	 */
	public static BookMarkNode CreateFromSiblingBookMark(BaseDocument document, BookMarkNode bookMarkNode) {
		if ((document == null) || (bookMarkNode == null))
			return null;
		 BookMarkNode node = new BookMarkNode();

		Reciever receiver = new Reciever();
		int err = document.BookMarkGetNextSibling(bookMarkNode == null ? 0 : bookMarkNode.nodeAddress, receiver);
		if ((err == 0) && (receiver.mRecieveValue != 0)) {
			node.nodeLevel = bookMarkNode.nodeLevel;
			node.nodeAddress = receiver.mRecieveValue;
		} else
			node = null;
		return node;
	}

	/**
	 * After the first successful lookup the trimmed title is cached and reused. No address or no
	 * document returns null, and a null native title leaves the cache empty, so the next call asks
	 * again.
	 */
	public String getBookMarkTitle(BaseDocument doc) {
		String str = null;
		if (this.bookMarktitle != null)
			str = this.bookMarktitle;
		else {
			if ((this.nodeAddress != 0) && (doc != null)) {
				this.bookMarktitle = doc.BookMarkGetTitle(this.nodeAddress);
			}
			else {
				return null;
			}
			 if (this.bookMarktitle != null)
				str = this.bookMarktitle = this.bookMarktitle.trim();
		}
		return str;
	}
	/**
	 * A negative DestPage means not fetched yet. A failed lookup returns -1 without caching, so it
	 * is retried on the next call.
	 */
	public int getBookMarkDestPage(BaseDocument doc) {
		if (this.DestPage >= 0)
			return this.DestPage;
		if ((this.nodeAddress != 0) && (doc != null)) {
			Reciever reciever = new Reciever();
			int err = doc.BookMarkGetPage(this.nodeAddress, reciever);
			if (err == 0) {
				this.DestPage = reciever.mRecieveValue;
				return this.DestPage;
			}
		}
		return -1;
	}
	public Point getBookMarkPagePosition(BaseDocument doc) {
		return null;
	}

	public static BookMarkNode CreateEmptyNodeForLiubin()
	{
		return new BookMarkNode();
	}

	/**
	 * Checks for a first child without building a node; the result depends only on whether the
	 * received value is nonzero, not on the returned code.
	 */
	public boolean hasChild(BaseDocument doc) {
		boolean bool = false;
		if (this.nodeAddress != 0) {
			Reciever reciever = new Reciever();
			doc.BookMarkGetFirstChild(this.nodeAddress, reciever);
			if (reciever.mRecieveValue != 0)
				bool = true;
		}
		return bool;
	}
}

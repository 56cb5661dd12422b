package com.example.easyview;

/**
 * 可自动推进的元素：MyView.next()每调用一次，它的Nextable就推进一步
 */
public class AutoableElement extends MyViewElement {
	private Nextable _Next;
	
	public AutoableElement(ElementStatus status, String name, Nextable next) {
		super(status, name);
		_Next = next;
		// next must not be null, and it is handed this element at once.
		_Next.setAutoObject(this);
	}
	
	public Nextable getNext(){
		return _Next;
	}
}

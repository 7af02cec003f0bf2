package com.qualara.ac.stc.utils;

import com.qualara.ac.acmath.util.TopNKeeper;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * TopNKeeper will not put into the objects which are equal.
 * 
 *
 * @param <T>
 */
public class NoDuplicateTopNKeeper<T> extends TopNKeeper<T> {
	public String copyright(){
		return "Copyright Acme Analytics 2011";
	}
	
	/**
	 * constructor
	 * @param n
	 * @param comparator
	 */
	public NoDuplicateTopNKeeper(int n, Comparator<T> comparator) {
		super(n, comparator);
	}

	@Override
	public void update(T value){
		// A linear equals scan over the kept elements; a value equal to one already kept is
		// dropped before ranking.
		List<T> list = this.getAll();
		Iterator<T> it = list.iterator();
		T element= null;
		while(it.hasNext()){
			element = it.next();
			if(element.equals(value))
				return;
		}
				
		super.update(value);
	}
}

package com.qualara.ac.association.settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Holds two maps, child to parents and parent to children, which addRelationship keeps in step. An
 * optional ancestor cache sits alongside them.
 */
public class Taxonomy<E> implements ITaxonomy<E> {
	public String copyright() { return "Copyright Example Corp. 2011"; }
	
	private static final Logger log = Logger.getLogger(Taxonomy.class);
	
	/** Map a child to its parents */
	HashMap<E,HashSet<E>> taxonomy;	
	HashMap<E,HashSet<E>> reversedTaxonomy;
	
	HashMap<E,HashSet<E>> ancestors;
	
	/**
	 * Once true, isAncestor reads only the cache. Nothing resets this flag, so relationships added
	 * afterwards are not seen until buildAncestors runs again.
	 */
	boolean IsAncestorMapAvailable;

	public Taxonomy(){
		taxonomy = new HashMap<E,HashSet<E>>();
		reversedTaxonomy = new HashMap<E,HashSet<E>>();
		IsAncestorMapAvailable = false;
		ancestors = new HashMap<E,HashSet<E>>();
	}
	
	/**
	 * Does an iterative depth-first walk up from each child. The graph must be acyclic, otherwise
	 * the stack never empties. Ancestors reached by several paths get pushed more than once, and
	 * the set removes the duplicates.
	 */
	public void buildAncestors(){
		Iterator<E> keyIt = taxonomy.keySet().iterator();
		Stack<E> ancestorsStack = new Stack<E>();
		
		while(keyIt.hasNext()){
			E descendant = keyIt.next();
			HashSet<E> ancestorSet = new HashSet<E>();
			ancestors.put(descendant, ancestorSet);
			
			HashSet<E> parents = taxonomy.get(descendant);
			// This set is never null, because addParent always stores a non-empty set.
			Iterator<E> paIt = parents.iterator();
			while(paIt.hasNext()){
				ancestorsStack.push(paIt.next());
			}
				
			while(!ancestorsStack.isEmpty()){
				E ancestor = ancestorsStack.pop();
				ancestors.get(descendant).add(ancestor);	
				if(taxonomy.containsKey(ancestor)){
					HashSet<E> anPaSet = taxonomy.get(ancestor);
					Iterator<E> anPaSetIt = anPaSet.iterator();
					while(anPaSetIt.hasNext()){
						ancestorsStack.push(anPaSetIt.next());
					}
				}
			}
		}
		IsAncestorMapAvailable = true;
		if(log.isEnabledFor(Level.DEBUG)){
			log.debug("Build ancestors in taxonomy finished\n");
		}
	}
	
	/** Add item and has a relationship with its parent */
	protected void addParent(E child, E parent){
		if(!taxonomy.containsKey(child) || taxonomy.get(child) == null){
			HashSet<E> t = new HashSet<E>();
			t.add(parent);
			taxonomy.put(child,t);
		}
		else{
			taxonomy.get(child).add(parent);
		}
	}
	
	/** Return the parents of the child */
	@Override
	public void getParents(E child, Vector<E> parents){	
		if(taxonomy.containsKey(child)){
			HashSet<E> t = taxonomy.get(child);
			Iterator<E> it = t.iterator();
			while(it.hasNext()){
				E e = it.next();
				parents.add(e);
			}
		}
	}
	
	/** Return true if has a relationship */
	@Override
	public boolean hasRelationship(E concept1, E concept2){
		// Only a node that has children can be an ancestor. If neither node has children, neither
		// can be an ancestor of the other.
		if(!reversedTaxonomy.containsKey(concept1) && !reversedTaxonomy.containsKey(concept2))
			return false;
		// The check is symmetric: either node may be the ancestor.
		return isAncestor(concept1, concept2) || isAncestor(concept2, concept1);
	}
	
	/** Returns true if parent is an ancestor of son, both via
	 *  direct and indirect parent relationships */
	@Override
	public boolean isAncestor(E son, E parent){
		if (!IsAncestorMapAvailable)
		{
			// Without the cache, this recursively walks parent links, which again assumes there
			// are no cycles.
			if(taxonomy.containsKey(son)){
				Vector<E> parents = new Vector<E>();
				getParents(son,parents);
				for(int i = 0; i< parents.size(); i++){
					if(parent.equals(parents.get(i)))
						return true;
					else if(isAncestor(parents.get(i),parent))
								return true;
				}
			}
			
			return false;
		}
		else
		{
			if (ancestors.containsKey(son))
			{
				HashSet<E> ancestorSet = ancestors.get(son);
				return ancestorSet.contains(parent);
			}
			else
				return false;
		}
	}
	
	/** Return the ancestors of the child recusively */
	@Override
	public void getAncestors(E son, Vector<E> ancestors){
		// When paths converge, the same ancestor is appended more than once.
		if(taxonomy.containsKey(son)){
			HashSet<E> t = taxonomy.get(son);
			Iterator<E> it = t.iterator();
			while(it.hasNext()){
				E e = it.next();
				ancestors.add(e);
				getAncestors(e, ancestors);
			}
		}
	}
	
	/** Return true if item has a parent */
	@Override 
	public boolean hasParent(E son){
		return taxonomy.containsKey(son);
	}
	
	/** Added as the parent's son */
	protected void addSon(E parent, E son){
		if(reversedTaxonomy.get(parent) != null){
			reversedTaxonomy.get(parent).add(son);
		}
		else{
			HashSet<E> set = new HashSet<E>();
			set.add(son);
			reversedTaxonomy.put(parent, set);
		}
	}
	
	/** Returns all of the descendant of the parent */
	@Override
	public void getDescendant(E parent, Vector<E> descendant){
		if(reversedTaxonomy.containsKey(parent)){
			HashSet<E> t = reversedTaxonomy.get(parent);
			Iterator<E> it = t.iterator();
			while(it.hasNext()){
				E son = it.next();
				descendant.add(son);
				getDescendant(son, descendant);
			}
		}
	}
	
	/** Returns the direct descendant of the parent */
	@Override
	public void getChildren(E parent, Vector<E> sons){
		// The parent must have children, otherwise get returns null and iterator() throws a
		// NullPointerException. isDescendant checks this first.
		Iterator<E> it = reversedTaxonomy.get(parent).iterator();
		while(it.hasNext()){
			E son = it.next();
			sons.add(son);			
		}
	}
	
	/** 
	 * Returns true if the parent has child
	 */
	@Override
	public boolean hasChild(E parent){
		return reversedTaxonomy.containsKey(parent);
	}

	/**
	 * Return true if descendant is a descendant of the ancestor
	 */
	@Override
	public boolean isDescendant(E ancestor, E descendant){
		if(reversedTaxonomy.containsKey(ancestor)){
			Vector<E> sons = new Vector<E>();
			getChildren(ancestor,sons);
			for(int i = 0; i< sons.size(); i++){
				if(descendant.equals(sons.get(i)))
					return true;
				else if(isDescendant(sons.get(i),descendant))
							return true;
			}
		}
		return false;
	}
	
	/** Add item and has a relationship with its parent */
	@Override
	public void addRelationship(E son, E parent){
		// Both maps have to be updated together: isAncestor reads the child-to-parent map, while
		// hasRelationship and isDescendant read the reverse map.
		addParent(son,parent);
		addSon(parent,son);
	}

}

/*
 * A generic tree node that holds one value and a list of child subtrees.
 */
import java.util.ArrayList;

/**
 * A homogeneous tree structure
 */
public class Tree<T>
{
	public T root;
	public ArrayList<Tree<T>> children = new ArrayList<Tree<T>>();
	
	public void addChild(T child)
	{
		children.add(new Tree<T>(child));
	}
	
	public void addChild(Tree<T> child)
	{
		children.add(child);
	}
	
	public T getRoot()
	{
		return root;
	}

	public Tree(T nRoot)
	{
		root = nRoot;
	}
	
	public Tree(Tree<T> t)
	{
		root = t.root;
		// Copies the list but shares the child Tree objects, so changes inside a child affect both
		// trees.
		children = new ArrayList<Tree<T>>(t.children);
	}
	
	public T getChild(int index)
	{
		return children.get(index).root;
	}
}

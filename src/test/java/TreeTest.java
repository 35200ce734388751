/*
 * Checks that the Tree copy constructor is shallow: the copy has its own children list, so adding
 * to it leaves the source with two, yet both share the child objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TreeTest
{
	@Test
	public void copyIsShallow()
	{
		Tree<String> tree = new Tree<String>("root");
		tree.addChild("a");
		tree.addChild(new Tree<String>("b"));
		Tree<String> copy = new Tree<String>(tree);
		copy.addChild("c");
		assertEquals("root", copy.getRoot());
		assertEquals("b", tree.getChild(1));
		assertEquals(2, tree.children.size());
		assertSame(tree.children.get(0), copy.children.get(0));
	}
}

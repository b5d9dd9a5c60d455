/*
 * Checks ObjectUtil's null-tolerant equality and hashing. The varargs equal compares its arguments
 * in consecutive pairs and is true only when every pair matches, with two nulls counting as a
 * match. An empty, null or odd-length argument list is expected to raise AssertionError.
 */
package test.quest.adk.util;

import com.raldaro.adk.util.ObjectUtil;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ObjectsTest extends MockBaseClass { 

	@Test
	public void testEqual5() {		
		String cat = "A cat";
		String cat2 = "A cat";
		String dog = "A dog";
		Object bone = new Object();

		assertTrue(ObjectUtil.equal(cat, cat2));
		assertTrue(ObjectUtil.equal(null, null));
		// A String never equals a plain Object, in either argument order.
		assertFalse(ObjectUtil.equal(cat, bone));
		assertFalse(ObjectUtil.equal(null, bone));
		assertFalse(ObjectUtil.equal(dog, null));
		assertFalse(ObjectUtil.equal(dog, cat));
		assertFalse(ObjectUtil.equal(dog, bone));
		assertFalse(ObjectUtil.equal(bone, cat));
	}
	@Test
	public void testEqual() {		
		String cat = "A cat";
		String cat2 = "A cat";
		String dog = "A dog";
		String dog2 = "A dog";
		Object bone = new Object();
		// bone2 is the same reference as bone, while bone3 is a separate Object; since Object
		// equality is identity, only the bone, bone3 pair fails.
		Object bone2 = bone;
		Object bone3 = new Object();
		assertTrue(ObjectUtil.equal(cat,cat2,dog,dog2));
		assertTrue(ObjectUtil.equal(cat,cat2,dog,dog2,bone,bone2));

		// Pairs are judged separately, so null, null passes beside cat, cat2.
		assertTrue(ObjectUtil.equal(cat,cat2,null,null,null,null));

		assertFalse(ObjectUtil.equal(cat,null,dog,dog2));
		assertFalse(ObjectUtil.equal(null,cat2,dog,dog2,bone,bone2));
		assertFalse(ObjectUtil.equal(cat,null,dog,dog2,bone,bone2));
		assertFalse(ObjectUtil.equal(cat,cat2,null,dog2,bone,bone2));
		assertFalse(ObjectUtil.equal(cat,cat2,dog,null,bone,bone2));
		assertFalse(ObjectUtil.equal(cat,cat2,dog,dog2,null,bone2));
		assertFalse(ObjectUtil.equal(cat,cat2,dog,dog2,bone,null));

		assertFalse(ObjectUtil.equal(cat,cat2,dog,dog2,bone,bone3));
	}

	@Test (expected=AssertionError.class)
	public void testEqual2() {
		ObjectUtil.equal();
	}

	@Test (expected=AssertionError.class)
	public void testEqual3() {
		ObjectUtil.equal((Object[])null);
	}

	@Test (expected=AssertionError.class)
	public void testEqual4() {
		// Three arguments leave the last one without a partner.
		ObjectUtil.equal("a","b","c");
	}

	@Test
	public void testCalculateHashCode() {
		String cat = "A cat";
		String dog = "A dog";
		Object bone = new Object();
		
		assertTrue(ObjectUtil.hashCode(cat) != 0);
		assertTrue(ObjectUtil.hashCode(cat,dog) != 0);
		assertTrue(ObjectUtil.hashCode(cat,null,bone) != 0);
		// All-null input hashes to 0, while any non-null element is expected to give a nonzero
		// hash.
		assertTrue(ObjectUtil.hashCode(null,null,null) == 0);
	}
}

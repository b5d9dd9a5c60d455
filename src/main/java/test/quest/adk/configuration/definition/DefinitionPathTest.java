/*
 * Exercises DefinitionPath, a path of typed and optionally named fragments written as text like
 * "/AGENT/SERVICE=Service1". The before method builds the same small tree (an agent root with
 * children Service1 and Service2) in four ways: by parsing a string, by adding to a parent, from a
 * list of fragments, and through an XML round trip. Most tests check that these routes agree on
 * equality, hash codes, parent paths and string form. The later tests build their own paths from
 * strings and check the derived-path operations and the queries on types and names. The assert
 * methods are called without qualification or static import, so they come from MockBaseClass or
 * its supertypes.
 */
package test.quest.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionPathFragment;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.xml.SimpleXMLUtils;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * test of DefinitionPath
 */
public class DefinitionPathTest extends MockBaseClass {
    /**
     * Grouped by how they are built: path1 and path11 start from a parsed root; path2, path21 and
     * path22 start from a null parent; path30 and path40 are parsed whole; path6, path61 and
     * path62 come from fragment lists; path8, path81 and path82 are XML copies of path2, path21
     * and path22. Within each group the plain root comes first, then the Service1 child, then the
     * Service2 child.
     */
    private DefinitionPath path1, path11, path2, path21, path22, path30, path40,
            path6, path61, path62, path8, path81, path82;

    /**
     * Array of above paths.
     */
    private DefinitionPath[] paths;

    /**
     * Runs before every test, so each test gets fresh paths. The statement order matters: path11
     * needs path1, path21 and path22 need path2, and each XML copy needs its source path to exist
     * already.
     */
    @Before
    public void before() throws Exception {
        this.path1 = new DefinitionPath("/AGENT");
        this.path11 = new DefinitionPath(this.path1, DefinitionType.SERVICE,
                "Service1");
        // A null parent with type AGENT and a null name is expected to give the same root as
        // parsing "/AGENT"; testEquals and testToString rely on this.
        this.path2 = new DefinitionPath(null, DefinitionType.AGENT, null);
        this.path21 = new DefinitionPath(this.path2, DefinitionType.SERVICE,
                "Service1");
        this.path22 = new DefinitionPath(this.path2, DefinitionType.SERVICE,
                "Service2");
        this.path30 = new DefinitionPath("/AGENT/SERVICE=Service1");
        this.path40 = new DefinitionPath("/AGENT/SERVICE=Service2");

        // The agent fragment has no name, like the "/AGENT" segment, which carries no "=name"
        // part. These three fragments are shared by path6, path61 and path62.
        DefinitionPathFragment dpfAgent = new DefinitionPathFragment(
                DefinitionType.AGENT, null);
        DefinitionPathFragment dpfService1 = new DefinitionPathFragment(
                DefinitionType.SERVICE, "Service1");
        DefinitionPathFragment dpfService2 = new DefinitionPathFragment(
                DefinitionType.SERVICE, "Service2");

        // A one-element list gives the bare root. The two-element lists below give the root
        // followed by one service fragment, in list order.
        this.path6 = new DefinitionPath(Collections.singletonList(dpfAgent));
        this.path61 = new DefinitionPath(Arrays.asList(new DefinitionPathFragment[]
        {dpfAgent, dpfService1}));
        this.path62 = new DefinitionPath(Arrays.asList(new DefinitionPathFragment[]
        {dpfAgent, dpfService2}));

        // serializeCopy writes the path out as XML and reads it back as a new DefinitionPath. The
        // copies are therefore built by deserialization and not by any constructor used above,
        // which lets the tests compare the two.
        this.path8 = SimpleXMLUtils.serializeCopy(this.path2,
                DefinitionPath.class);
        this.path81 = SimpleXMLUtils.serializeCopy(this.path21,
                DefinitionPath.class);
        this.path82 = SimpleXMLUtils.serializeCopy(this.path22,
                DefinitionPath.class);

        // All thirteen paths, including the XML copies, so testXML also checks that a second round
        // trip still gives an equal path.
        this.paths = new DefinitionPath[] {this.path1, this.path11, this.path2,
                this.path21, this.path22, this.path30, this.path40, this.path6,
                this.path61, this.path62, this.path8, this.path81, this.path82};
    }

    /**
     * The second constructor takes a base path followed by alternating type and name arguments.
     * Each pair adds one fragment in order: "/AGENT" plus PACKAGE package1 plus PROCEDURE proc1
     * gives "/AGENT/PACKAGE=package1/PROCEDURE=proc1".
     */
    @Test
    public void testConstruction() {
        DefinitionPath dp;

        dp = new DefinitionPath(DefinitionPathConstants.AGENT,
                DefinitionType.PACKAGE, "package1");
        assertNotNull("Constructor failed", dp);
        
        dp = new DefinitionPath(DefinitionPathConstants.AGENT,
                DefinitionType.PACKAGE, "package1",
                DefinitionType.PROCEDURE, "proc1");
        assertNotNull("Constructor failed", dp);
        assertEquals("Constructor failed; created wrong path", 
                "/AGENT/PACKAGE=package1/PROCEDURE=proc1",
                dp.toString());
    }
    
    /**
     * The same arguments with PROCEDURE placed before PACKAGE must make the constructor throw
     * AssertionError. The test passes only if that error is raised.
     */
    @Test(expected=AssertionError.class)
    public void testConstruction2() {
        new DefinitionPath(DefinitionPathConstants.AGENT,
                DefinitionType.PROCEDURE, "proc1",
                DefinitionType.PACKAGE, "package1");
    }

    /**
     * Equality depends on the fragment sequence and not on how the path was built: the parsed,
     * null-parent, fragment-list and XML-copied forms of the same path must all be equal. Siblings
     * that differ only in their service name must not be equal.
     */
    @Test
    public void testEquals() {
        assertEquals("Paths should be equal", this.path1, this.path2);
        assertEquals("Paths should be equal", this.path11, this.path21);
        assertFalse("Paths should not be equal", this.path11
                .equals(this.path22));
        assertFalse("Paths should not be equal", this.path21
                .equals(this.path22));
        assertFalse("Paths should not be equal", this.path30
                .equals(this.path40));
        // Taking the parent of a parsed child gives the same root, whether that root was parsed or
        // built from a null parent.
        assertEquals("Paths should be equal", this.path30.getParentPath(),
                this.path40.getParentPath());
        assertEquals("Paths should be equal", this.path30.getParentPath(),
                this.path1);
        assertEquals("Paths should be equal", this.path40.getParentPath(),
                this.path2);
        assertEquals("Paths should be equal", this.path30, this.path21);
        assertEquals("Paths should be equal", this.path40, this.path22);
        assertEquals("Paths should be equal", this.path1, this.path6);
        assertEquals("Paths should be equal", this.path6, this.path61.getParentPath());
        // A list of two fragments equals the path built by adding Service1 to a null-parent root.
        assertEquals("Paths should be equal", this.path21, this.path61);
        assertEquals("Paths should be equal", this.path22, this.path62);
        assertEquals("Paths should not be equal", this.path1,
                this.path8);
        assertEquals("Paths should not be equal", this.path22,
                this.path82);
        assertEquals("Paths should not be equal", this.path6,
                this.path82.getParentPath());
        // Each XML copy must equal its source. The copied root must also equal the parents of the
        // constructed children.
        assertEquals("Paths should be equal", this.path8, this.path2);
        assertEquals("Paths should be equal", this.path81, this.path21);
        assertEquals("Paths should be equal", this.path82, this.path22);
        assertEquals("Paths should be equal", this.path8,
                this.path21.getParentPath());
        assertEquals("Paths should be equal", this.path8,
                this.path22.getParentPath());
        assertFalse("Paths should not be equal", this.path81
                .equals(this.path22));
    }

    /**
     * Mirrors testEquals, so paths that are equal also have equal hash codes, as hash-based
     * collections need. The assertFalse lines require that these particular sibling pairs, which
     * differ only in name, get different hash codes.
     */
    @Test
    public void testHashCode() {
        assertEquals("Hash codes should be equal", this.path1.hashCode(),
                this.path2.hashCode());
        assertEquals("Hash codes should be equal", this.path11.hashCode(),
                this.path21.hashCode());
        assertFalse("Hash codes should not be equal", this.path11.hashCode() == this.path22
                .hashCode());
        assertFalse("Hash codes should not be equal", this.path21.hashCode() == this.path22
                .hashCode());
        assertFalse("Hash codes should not be equal", this.path30.hashCode() == this.path40
                .hashCode());
        assertEquals("Hash codes should be equal", this.path30.getParentPath()
                .hashCode(), this.path40.getParentPath().hashCode());
        assertEquals("Hash codes should be equal", this.path30.getParentPath()
                .hashCode(), this.path1.hashCode());
        assertEquals("Hash codes should be equal", this.path40.getParentPath()
                .hashCode(), this.path2.hashCode());
        assertEquals("Hash codes should be equal", this.path30.hashCode(),
                this.path21.hashCode());
        assertEquals("Hash codes should be equal", this.path40.hashCode(), 
                this.path22.hashCode());
        assertEquals("Hash codes should be equal", this.path1.hashCode(), 
                this.path6.hashCode());
        assertEquals("Hash codes should be equal", this.path6.hashCode(), 
                this.path61.getParentPath().hashCode());
        assertEquals("Hash codes should be equal", this.path21.hashCode(), this.path61.hashCode());
        assertEquals("Hash codes should be equal", this.path22.hashCode(), this.path62.hashCode());
        assertEquals("Hash codes should not be equal", this.path22.hashCode(), 
                this.path82.hashCode());
    }

    /**
     * Each of the thirteen fixture paths must come back from an XML round trip equal to itself.
     */
    @Test
    public void testXML() throws Exception {
        // Loop through the above paths to test them one by one.
        DefinitionPath pathNew;

        // The array also holds path8, path81 and path82, which are already copies, so this checks
        // that copying twice still gives an equal path.
        for (DefinitionPath path : this.paths) {
            pathNew = SimpleXMLUtils.serializeCopy(path,
                DefinitionPath.class);
            assertEquals("Definition paths are not equal", path, pathNew);
        }
    }
    
    /**
     * getParentPath must give the same root from a parsed path, from a path built from a fragment
     * list, and from a path built with the parent constructor.
     */
    @Test
    public void testGetParentPath() throws Exception {
        assertEquals("Definition paths must be equal", this.path30.getParentPath(), this.path1);
        assertEquals("Definition paths must be equal", this.path62.getParentPath(), this.path2);
        assertEquals("Definition paths must be equal", this.path30.getParentPath(), this.path11.getParentPath());
        
        // Test if getParentPath works on a DefinitionPath created from XML
        DefinitionPath path = SimpleXMLUtils.serializeCopy(this.path30, DefinitionPath.class);
        // The copy was built by deserialization, so this checks that getParentPath still returns a
        // root equal to the parsed "/AGENT" after an XML round trip.
        assertEquals("Definition paths must be equal", path.getParentPath(), this.path1);
        
        // Parents of constructed paths, parents of XML copies and the copied root are compared
        // against each other.
        assertEquals("Definition paths must not be equal", this.path22.getParentPath(), this.path8);
        assertEquals("Definition paths must not be equal", this.path30.getParentPath(), this.path81.getParentPath());
        assertEquals("Definition paths must not be equal", path.getParentPath(), this.path8);
    }
    
    /**
     * The root prints as "/AGENT" in every form: parsed, built from a null parent, built from a
     * one-fragment list, taken as a parent, and copied through XML.
     */
    @Test
    public void testToString() {
        assertEquals("String representation is not equal", "/AGENT", this.path1.toString());
        assertEquals("String representation is not equal", "/AGENT", this.path2.toString());
        assertEquals("String representation is not equal", "/AGENT", this.path6.toString());
        assertEquals("String representation is not equal", "/AGENT", this.path30.getParentPath().toString());
        assertEquals("String representation is not equal", "/AGENT/SERVICE=service1", this.path30.toString());
        assertEquals("String representation is not equal", "/AGENT/SERVICE=service1", this.path11.toString());
        assertEquals("String representation is not equal", "/AGENT/SERVICE=service1", this.path21.toString());
        assertEquals("String representation is not equal", "/AGENT/SERVICE=service2", this.path62.toString());
        
        assertEquals("String representation is not equal", "/AGENT", this.path8.toString());
        assertEquals("String representation is not equal", "/AGENT", this.path81.getParentPath().toString());
        assertEquals("String representation is not equal", "/AGENT/SERVICE=service2", this.path82.toString());
    }
    
    /**
     * startsWith is checked with a child path and a root, where the root is built in each of the
     * three ways: parsed, from a null parent, and from a fragment list.
     */
    @Test
    public void testStartsWith() {
        assertTrue("path11 should start with path1", this.path11.startsWith(this.path1));
        assertTrue("path11 should start with path2", this.path11.startsWith(this.path2));
        assertTrue("path11 should start with path6", this.path11.startsWith(this.path6));
        assertTrue("path30 should start with path1", this.path30.startsWith(this.path1));
        assertTrue("path30 should start with path1", this.path40.startsWith(this.path2));
        assertTrue("path11 should start with path1", this.path11.startsWith(this.path6));
    }
    
    /**
     * containsType looks at every fragment, not just the last. AGENT (the first fragment), PACKAGE
     * (a middle one) and PROCEDURE (the last) are all found, while TEMPLATE and RULE, which are
     * absent, are not.
     */
    @Test
    public void testContainsType() {
        // This local variable hides the field of the same name within this method only.
        DefinitionPath path1 = new DefinitionPath("/AGENT/MONITORED_ENTITY=Me1/PACKAGE=Pkg1/PROCEDURE=Proc1");
        assertTrue("Path should contain type PACKAGE", path1.containsType(DefinitionType.PACKAGE));
        assertTrue("Path should contain type AGENT", path1.containsType(DefinitionType.AGENT));
        assertTrue("Path should contain type PROCEDURE", path1.containsType(DefinitionType.PROCEDURE));
        assertFalse("Path should not contain type TEMPLATE", path1.containsType(DefinitionType.TEMPLATE));
        assertFalse("Path should not contain type RULE", path1.containsType(DefinitionType.RULE));
    }
    
    /**
     * containsTypeWithName needs one fragment that has both the type and the name. PACKAGE is
     * present but named Pkg1, so "sss" fails, and RULE fails because no RULE fragment exists at
     * all.
     */
    @Test
    public void testTypeEquals() {
        DefinitionPath path = new DefinitionPath("/AGENT/MONITORED_ENTITY=Me1/PACKAGE=Pkg1/PROCEDURE=Proc1");
        assertTrue("PACKAGE type in path should equal Pkg1", path.containsTypeWithName(DefinitionType.PACKAGE, "Pkg1"));
        assertFalse("PACKAGE type in path should not equal sss", path.containsTypeWithName(DefinitionType.PACKAGE, "sss"));
        assertFalse("RULE type in path should not equal sss", path.containsTypeWithName(DefinitionType.RULE, "sss"));
    }
    
    /**
     * In string form a doubled slash stands for one slash inside a name, so
     * "MONITORED_ENTITY=Me1//too" parses to the single name "Me1/too" and not to two segments.
     */
    @Test
    public void testSlashInName() {
        DefinitionPath path = new DefinitionPath("/AGENT/MONITORED_ENTITY=Me1//too");
         assertEquals("Double slash in path as string should yield slash in name",  
                 new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, "Me1/too"), path);
         
        // Here the name "How may//" itself holds two slashes. In string form each one is doubled,
        // giving "How may////", which must parse back to a path equal to the one built from the
        // raw name.
        DefinitionPath path2 = 
            new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, "How may//"); 
        assertEquals("Double slash in path as string should yield slash in name", 
        		path2, new DefinitionPath("/AGENT/PACKAGE=How may////"));
    }
    
    /**
     * In these cases the expected counts equal the number of leading fragments the two paths
     * share. Package1 against Package2 share only AGENT, so 1, in either direction.
     */
    @Test
    public void testMatchCount() {
    	DefinitionPath packagePath1 = new DefinitionPath("/AGENT/PACKAGE=Package1");
    	DefinitionPath packagePath2 = new DefinitionPath("/AGENT/PACKAGE=Package2");
    	
    	assertEquals("getMatchCount wrong", 1, packagePath1.getMatchCount(packagePath2));
    	assertEquals("getMatchCount wrong", 1, packagePath2.getMatchCount(packagePath1));
    	
    	// The rule path shares AGENT and PACKAGE=Package2 with packagePath2, giving 2. Against
    	// packagePath1 the package names differ, so only AGENT matches, giving 1.
    	DefinitionPath rulePath1 = new DefinitionPath("/AGENT/PACKAGE=Package2/RULE=What");
    	assertEquals("getMatchCount wrong", 2, rulePath1.getMatchCount(packagePath2));
    	assertEquals("getMatchCount wrong", 1, rulePath1.getMatchCount(packagePath1));
    	
    	// Two identical three-fragment paths give 3. packagePath1 against the rule path still
    	// gives 1 because the package names differ.
    	DefinitionPath rulePath2 = new DefinitionPath("/AGENT/PACKAGE=Package2/RULE=What");
    	assertEquals("getMatchCount wrong", 3, rulePath1.getMatchCount(rulePath2));
    	assertEquals("getMatchCount wrong", 1, packagePath1.getMatchCount(rulePath2));
    }
    
    /**
     * createChildPath puts the argument's fragments after the receiver's fragments. The argument's
     * leading AGENT is not repeated: the expected result has one AGENT, then MONITORED_ENTITY=me,
     * then the package and procedure.
     */
    @Test
    public void testCreateChildPath() {
    	DefinitionPath procedurePath = new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure");
    	DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me");
    	
    	DefinitionPath childPath = mePath.createChildPath(procedurePath);
    	
    	assertNotNull("Expected child path to be created", childPath);
    	assertEquals("child path wrong", new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure"), childPath);
    }
    
    /**
     * createPackageOnlyPath removes the MONITORED_ENTITY fragment and keeps the order of the rest.
     */
    @Test
    public void testCreatePackageOnlyPath() {
    	DefinitionPath meProcedurePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure");
    	
    	DefinitionPath packageOnlyPath = meProcedurePath.createPackageOnlyPath();
    	
    	assertNotNull("Expected package only path to be created", packageOnlyPath);
    	assertEquals("package only path wrong", new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure"), packageOnlyPath);
    	
    	// A DefinitionPath that has no monitored entity type in the path should return itself.
    	DefinitionPath procedurePath = new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure");
    	
    	// When the path has no MONITORED_ENTITY fragment, the same instance comes back. assertSame
    	// checks identity, not just equality.
    	DefinitionPath packageOnlyPath1 = procedurePath.createPackageOnlyPath();
    	
    	assertNotNull("Expected package only path to be created", packageOnlyPath1);
    	assertSame("Expected procedurePath.createPackageOnlyPath() to return itself", procedurePath, packageOnlyPath1);
    }
    
    /**
     * toPathWithoutType removes the fragment of the given type. Removing MONITORED_ENTITY from the
     * four-fragment path leaves AGENT, PACKAGE and PROCEDURE.
     */
    @Test
    public void testToPathWithoutType() {
    	DefinitionPath meProcedurePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure");
    	
    	DefinitionPath procedurePath = meProcedurePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY);
    	
    	assertEquals("procedure path without ME wrong;", new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure"), procedurePath);
    	
    	// The below test should have no effect.
    	assertEquals("procedure path without ME wrong;", new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure"), 
    			procedurePath.toPathWithoutType(DefinitionType.MONITORED_ENTITY));
    	
    	// COLLECTOR is not on this path, so the result must equal the input. The second assertion
    	// above likewise shows that removing an already absent type changes nothing.
    	DefinitionPath samePath = meProcedurePath.toPathWithoutType(DefinitionType.COLLECTOR);
    	
    	assertEquals("procedure path without COLLECTOR wrong;", meProcedurePath, samePath);
    }

    /**
     * toPathWithType takes an anchor type, a new type and a name, and puts the new fragment
     * directly after the anchor: MONITORED_ENTITY=me lands right after AGENT and before PACKAGE.
     */
    @Test
    public void testToPathWithType() throws ADKException {
    	DefinitionPath simpleProcedurePath = new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure");
        
        DefinitionPath procedurePath = simpleProcedurePath.toPathWithType(DefinitionType.AGENT, 
        		DefinitionType.MONITORED_ENTITY, "me");
        
        assertEquals("procedure path with ME wrong;", new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure"),
        		procedurePath);
    }
    
    /**
     * The anchor type COLLECTOR is not on the path, so toPathWithType must throw ADKException
     * rather than return a path.
     */
    @Test(expected=ADKException.class)
    public void testToPathWithType2() throws ADKException {
    	DefinitionPath simpleProcedurePath = new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure");
        
        simpleProcedurePath.toPathWithType(DefinitionType.COLLECTOR, 
        		DefinitionType.MONITORED_ENTITY, "me");
    }
    
    /**
     * getParentPath drops the last fragment: procedure to package, then package to "/AGENT". The
     * bare root has no parent and returns null, so code that walks up the path must stop on null.
     */
    @Test
    public void testParentPath() {
    	DefinitionPath procedurePath = new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure");
    	
    	assertEquals("Wrong parent", new DefinitionPath("/AGENT/PACKAGE=Package"), procedurePath.getParentPath());
    	
    	DefinitionPath packagePath = new DefinitionPath("/AGENT/PACKAGE=Package");
    	assertEquals("Wrong parent", new DefinitionPath("/AGENT"), packagePath.getParentPath());
    	DefinitionPath agentPath = new DefinitionPath("/AGENT");
    	
    	assertNull("Wrong parent", agentPath.getParentPath());
    }
    
    /**
     * isChildPathOfType is true when a fragment of that type comes before the last fragment. The
     * path's own last type does not count, so a path ending in PACKAGE is not a child of PACKAGE,
     * and a path ending in MONITORED_ENTITY is not a child of MONITORED_ENTITY.
     */
    @Test
    public void testIsChildOfType() {
    	DefinitionPath meProcedurePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure");
    	assertTrue("Expected procedure path to be child of type PACKAGE", meProcedurePath.isChildPathOfType(DefinitionType.PACKAGE));
    	assertTrue("Expected procedure path to be child of type MONITORED_ENTITY", meProcedurePath.isChildPathOfType(DefinitionType.MONITORED_ENTITY));
    	assertTrue("Expected procedure path to be child of type AGENT", meProcedurePath.isChildPathOfType(DefinitionType.AGENT));
    	assertFalse("Expected procedure path not to be child of type COLLECTOR", meProcedurePath.isChildPathOfType(DefinitionType.COLLECTOR));
    	
    	DefinitionPath mePackagePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package");
    	assertTrue("Expected ME package path to be child of type AGENT", mePackagePath.isChildPathOfType(DefinitionType.AGENT));
    	assertTrue("Expected ME package path to be child of type MONITORED_ENTITY", mePackagePath.isChildPathOfType(DefinitionType.MONITORED_ENTITY));
    	assertFalse("Expected ME package path not to be child of type PACKAGE", mePackagePath.isChildPathOfType(DefinitionType.PACKAGE));
    	
    	DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me");
    	assertTrue("Expected ME path to be child of type AGENT", mePath.isChildPathOfType(DefinitionType.AGENT));
    	assertFalse("Expected ME path not to be child of type PACKAGE", mePath.isChildPathOfType(DefinitionType.PACKAGE));
    	assertFalse("Expected ME path not to be child of type MONITORED_ENTITY", mePath.isChildPathOfType(DefinitionType.MONITORED_ENTITY));
    	
    	// Without a MONITORED_ENTITY fragment only AGENT and PACKAGE qualify. PROCEDURE is the
    	// last fragment and therefore fails, as do the absent COLLECTOR, MONITORED_ENTITY and
    	// RULE.
    	DefinitionPath procedurePath = new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure");
    	assertTrue("Expected procedure path to be child of type AGENT", procedurePath.isChildPathOfType(DefinitionType.AGENT));
    	assertTrue("Expected procedure path to be child of type PACKAGE", procedurePath.isChildPathOfType(DefinitionType.PACKAGE));
    	assertFalse("Expected procedure path not to be child of type COLLECTOR", procedurePath.isChildPathOfType(DefinitionType.COLLECTOR));
    	assertFalse("Expected procedure path not to be child of type MONITORED_ENTITY", procedurePath.isChildPathOfType(DefinitionType.MONITORED_ENTITY));
    	assertFalse("Expected procedure path not to be child of type PROCEDURE", procedurePath.isChildPathOfType(DefinitionType.PROCEDURE));
    	assertFalse("Expected procedure path not to be child of type RULE", procedurePath.isChildPathOfType(DefinitionType.RULE));
    	
    	DefinitionPath packagePath = new DefinitionPath("/AGENT/PACKAGE=Package");
    	assertTrue("Expected package path to be child of type AGENT", packagePath.isChildPathOfType(DefinitionType.AGENT));
    	assertFalse("Expected package path not to be child of type PACKAGE", packagePath.isChildPathOfType(DefinitionType.PACKAGE));
    }
    
    /**
     * isChildPathOfAnyType takes several types and is true when the path is a child of at least
     * one of them. It is false when none qualify, as with RULE, COLLECTOR and SERVICE here.
     */
    @Test
    public void testIsChildOfTypes() {
    	DefinitionPath meProcedurePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure");
    	
    	assertTrue("Expected procedure path to be child of type PACKAGE", meProcedurePath.isChildPathOfType(DefinitionType.PACKAGE));
    	assertTrue("Expected procedure path to be child of types MONITORED_ENTITY or AGENT", meProcedurePath.isChildPathOfAnyType(
    			DefinitionType.MONITORED_ENTITY, DefinitionType.AGENT));
    	
    	assertFalse("Expected procedure path to not be child of types RULE, COLLECTOR or SERVICE", meProcedurePath.isChildPathOfAnyType(
    			DefinitionType.RULE, DefinitionType.COLLECTOR, DefinitionType.SERVICE));
    	
    	DefinitionPath mePackagePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package");
    	assertTrue("Expected ME package path to be child of type AGENT or MONITORED_ENTITY", mePackagePath.isChildPathOfAnyType(
    			DefinitionType.AGENT, DefinitionType.MONITORED_ENTITY));
    	// PACKAGE is this path's last type and TEMPLATE is absent, so neither qualifies and the
    	// result is false.
    	assertFalse("Expected ME package path not to be child of type PACKAGE or TEMPLATE", mePackagePath.isChildPathOfAnyType(
    			DefinitionType.PACKAGE, DefinitionType.TEMPLATE));
    }
    
    /**
     * getSecondDefinitionType gives the type of the fragment right after the root:
     * MONITORED_ENTITY or PACKAGE here. It is null for a path that holds only the agent fragment.
     */
    @Test
    public void testSecondDefinitionType() {
    	DefinitionPath meProcedurePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure");
    	assertEquals("Expected second type to be MONITORED_ENTITY", DefinitionType.MONITORED_ENTITY,
    			meProcedurePath.getSecondDefinitionType());
    	
    	DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me");
    	assertEquals("Expected second type to be MONITORED_ENTITY", DefinitionType.MONITORED_ENTITY,
    			mePath.getSecondDefinitionType());
    	
    	assertNull("Expected second type to be null", DefinitionPathConstants.AGENT.getSecondDefinitionType());
    	
    	DefinitionPath procedurePath = new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure");
    	assertEquals("Expected second type to be PACKAGE", DefinitionType.PACKAGE,
    			procedurePath.getSecondDefinitionType());
    }
    
    /**
     * toPathWithNewName swaps only the name of the last fragment. The parent path and the last
     * type stay the same, so "/AGENT/MONITORED_ENTITY=me" becomes a path whose last name is "me
     * too".
     */
    @Test
    public void testToPathWithNewName() {
    	DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me");
    	DefinitionPath pathWithNewName = mePath.toPathWithNewName("me too");
    	
    	assertNotNull("Expected a DefinitionPath to be created", pathWithNewName);
    	assertEquals("Expected parent to stay the same", mePath.getParentPath(), pathWithNewName.getParentPath());
    	assertEquals("Expected type to stay the same", mePath.getDefinitionType(), pathWithNewName.getDefinitionType());
    	assertEquals("Expected name to change", "me too", pathWithNewName.getDefinitionName());
    }
    
    /**
     * isChild is called on the ancestor and passed the descendant, and it covers any depth. AGENT
     * holds both the one-level me path and the three-level me procedure path.
     */
    @Test
    public void testIsChild() {
    	DefinitionPath meProcedurePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure");
    	DefinitionPath mePath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me");
    	DefinitionPath procedurePath = new DefinitionPath("/AGENT/PACKAGE=Package/PROCEDURE=Procedure");
    	
    	assertTrue("Expected me procedure path to be a child of me", mePath.isChild(meProcedurePath));
    	assertTrue("Expected me path to be a child of agent", DefinitionPathConstants.AGENT.isChild(mePath));
    	assertTrue("Expected me procedure path to be a child of agent", DefinitionPathConstants.AGENT.isChild(meProcedurePath));
    	// The procedure path has no MONITORED_ENTITY=me fragment, so it is not under mePath. The
    	// reversed call on the next line is false, which shows that the argument order matters.
    	assertFalse("Expected procedure path to not be a child of ME", mePath.isChild(procedurePath));
    	assertFalse("Expected me path to be not be a child of ME procedure path", meProcedurePath.isChild(mePath));
    }
    
    /**
     * hasSameNamesForTypes compares the names the two paths give to each listed type, and the
     * expected results require every listed type to match.
     */
    @Test
    public void testHasSameNamesForTypes() {
    	DefinitionPath packagePath1 = new DefinitionPath("/AGENT/PACKAGE=Package1");
    	DefinitionPath packagePath2 = new DefinitionPath("/AGENT/PACKAGE=Package2");
    	
    	DefinitionPath meProcedurePath1 = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure1");
    	DefinitionPath meProcedurePath2 = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=Package/PROCEDURE=Procedure2");
    	
    	// Package1 and Package2 differ, so comparing PACKAGE alone gives false.
    	assertFalse("Expected hasSameNamesForTypes to return false", packagePath1.hasSameNamesForTypes(packagePath2, 
    			DefinitionType.PACKAGE));
    	
    	assertTrue("Expected hasSameNamesForTypes to return true", meProcedurePath1.hasSameNamesForTypes(meProcedurePath2, 
    			DefinitionType.MONITORED_ENTITY, DefinitionType.PACKAGE));
    	
    	// The two paths agree on the me and Package names but differ at PROCEDURE (Procedure1
    	// against Procedure2), so adding PROCEDURE to the list turns the result to false.
    	assertFalse("Expected hasSameNamesForTypes to return false", meProcedurePath1.hasSameNamesForTypes(meProcedurePath2, 
    			DefinitionType.MONITORED_ENTITY, DefinitionType.PACKAGE, DefinitionType.PROCEDURE));
    }
}

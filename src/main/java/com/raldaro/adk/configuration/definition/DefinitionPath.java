/*
 * Represents a hierarchical location such as /AGENT/PACKAGE=p/RULE=r as an ordered list of typed,
 * named fragments, usually rooted at an AGENT fragment. Every constructor except the no-argument
 * one fills the fragment list and then calls populateParent. That method recursively builds
 * parentPath as the same path minus its last fragment, so a path of n fragments carries a chain of
 * n-1 ancestor paths. Simple XML deserialization fills only the fragment list and relies on
 * commit() to build that chain. Apart from construction and commit(), no method alters a path:
 * transforms return this when nothing changes or else a new path, and comparisons walk two
 * fragment lists in step from the root.
 */
package com.raldaro.adk.configuration.definition;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XPathFactory;
import com.raldaro.adk.util.xml.XPathFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * A path is essentially a collection of DefinitionPathFragment's.
 */
@Root(name = "path")
public class DefinitionPath implements Comparable<DefinitionPath>
{
   /**
    * Declared before the constants below because their constructors call log.isTrace() during
    * static initialization, and a later declaration would still be null at that point.
    */
   private static final Log              log                        = new Log(DefinitionPath.class);

   /**
    * A single AGENT fragment with no name and no parent; the constructor would discard a name for
    * AGENT anyway.
    */
   public static final DefinitionPath    AGENT                      = new DefinitionPath(null, DefinitionType.AGENT, null);
   /**
    * The same instance as AGENT, not a separate path, so identity comparisons between the two
    * succeed.
    */
   public static final DefinitionPath    DEFAULT_TECHNOLOGY         = AGENT;
   public static final DefinitionPath    UNDEFINED_TECHNOLOGY       = new DefinitionPath("/AGENT/TECHNOLOGY=undefined");
   /**
    * The double slash is not a separator: parse keeps "TEMPLATE=database//sqlserver" as one piece
    * and passes it through DefinitionPathFragment.unescapeSlash.
    */
   public static final DefinitionPath    DATABASE_SQLSERVER_TEMPLATE = new DefinitionPath("/AGENT/TEMPLATE=database//sqlserver");
   public static final DefinitionPath    OS_WINDOWS_TEMPLATE        = new DefinitionPath("/AGENT/TEMPLATE=os//windows");
   public static final DefinitionPath    ALL_PRODUCTS               = new DefinitionPath("/AGENT/PRODUCT=all");
   
   /**
    * Only this list carries an XML annotation, so it is the only state Simple XML writes, each
    * fragment as a direct child of <path>. Its initializer gives the no-argument constructor an
    * empty list to fill.
    */
   @ElementList(inline = true)
   private List<DefinitionPathFragment>  fragments                  = new ArrayList<>();
   /**
    * The path with the last fragment dropped; stays null for paths of one fragment or none, and
    * after deserialization until commit() runs.
    */
   private DefinitionPath                parentPath;

   /**
    * Appends one fragment under parentPath, sharing the parent's fragment objects rather than
    * copying them. Assertions require a parent and a name for every type but AGENT, and a parent
    * type that canBeParentOf the new type.
    */
   public DefinitionPath(DefinitionPath parentPath, DefinitionType type, String pName)
   {
      String name = pName;
      // Runs before logging and the assertions, so a name passed with AGENT is always dropped and
      // the AGENT fragment has a null name.
      if (type == DefinitionType.AGENT)
         name = null;
      if (log.isTrace())
         log.trace("DefinitionPath(" + parentPath + ", " + type + ", " + name + ")");
      assert type != null : "type is a required parameter";
      assert type == DefinitionType.AGENT || parentPath != null : "parentPath is a required parameter for type " + type;
      assert type == DefinitionType.AGENT || name != null : "name is a required parameter for type " + type;
      assert parentPath == null || parentPath.getDefinitionType().canBeParentOf(type) : "type " + type + " cannot be a child of type " + parentPath.getDefinitionType(); 
      
      // Replaces the list from the field initializer, so the new path never shares a list with
      // parentPath.
      fragments = new ArrayList<>();
      if (parentPath != null)
         fragments.addAll(parentPath.fragments);
      fragments.add(new DefinitionPathFragment(type, name));
      populateParent();
   }

   /**
    * Appends two fragments under parentPath in one step. Neither may be AGENT, and the pair must
    * satisfy canBeParentOf.
    */
   public DefinitionPath(DefinitionPath parentPath, DefinitionType type0, String name0, DefinitionType type1, String name1)
   {
      assert type0 != null : "type0 is a required parameter";
      assert type0 != DefinitionType.AGENT : "type0 cannot be AGENT";
      assert type1 != null : "type1 is a required parameter";
      assert type1 != DefinitionType.AGENT : "type1 cannot be AGENT";
      // Only TECHNOLOGY may be repeated directly under itself; any other type must differ from the
      // type that follows it.
      assert type0 == DefinitionType.TECHNOLOGY || !type0.equals(type1) : "type0 must be different from type1";
      assert type0.canBeParentOf(type1) : "type0 (" + type0 + ") cannot be a parent of type1 (" + type1 + ")";
      assert name0 != null : "name0 is a required parameter";
      assert name1 != null : "name1 is a required parameter";
      assert parentPath != null : "parentPath is a required parameter";
      
      if (log.isTrace())
         log.trace("DefinitionPath(" + parentPath + ", " + type0 + ", " + name0 + "," + type1 + ", " + name1 + ")");
      fragments = new ArrayList<>();
      fragments.addAll(parentPath.fragments);
      fragments.add(new DefinitionPathFragment(type0, name0));
      fragments.add(new DefinitionPathFragment(type1, name1));
      populateParent();
   }

   /**
    * Same as the two-fragment constructor with a third fragment; each adjacent pair is checked by
    * the same repeat and canBeParentOf rules.
    */
   public DefinitionPath(DefinitionPath parentPath, DefinitionType type0, String name0, DefinitionType type1, String name1, DefinitionType type2, String name2)
   {
      assert type0 != null : "type0 is a required parameter";
      assert type0 != DefinitionType.AGENT : "type0 cannot be AGENT";
      assert type1 != null : "type1 is a required parameter";
      assert type1 != DefinitionType.AGENT : "type1 cannot be AGENT";
      assert type0 == DefinitionType.TECHNOLOGY || !type0.equals(type1) : "type0 must be different from type1";
      assert type0.canBeParentOf(type1) : "type0 (" + type0 + ") cannot be a parent of type1 (" + type1 + ")";
      assert type2 != null : "type2 is a required parameter";
      assert type2 != DefinitionType.AGENT : "type2 cannot be AGENT";
      assert type1 == DefinitionType.TECHNOLOGY || !type1.equals(type2) : "type1 must be different from type2";
      assert type1.canBeParentOf(type2) : "type1 (" + type1 + ") cannot be a parent of type2 (" + type2 + ")";
      assert name0 != null : "name0 is a required parameter";
      assert name1 != null : "name1 is a required parameter";
      assert name2 != null : "name2 is a required parameter";
      assert parentPath != null : "parentPath is a required parameter";
      
      if (log.isTrace())
         log.trace("DefinitionPath(" + parentPath + ", " + type0 + ", " + name0 + "," + type1 + ", " + name1 + "," + type2 + ", " + name2 + ")");
      fragments = new ArrayList<>();
      fragments.addAll(parentPath.fragments);
      fragments.add(new DefinitionPathFragment(type0, name0));
      fragments.add(new DefinitionPathFragment(type1, name1));
      fragments.add(new DefinitionPathFragment(type2, name2));
      populateParent();
   }

   /**
    * Builds the fragments by parsing a slash-separated string; a leading slash is optional and
    * empty pieces are skipped.
    */
   public DefinitionPath(String pString)
   {
      if (log.isTrace())
         log.trace("DefinitionPath(" + pString + ")");
      assert pString != null && pString.length() > 0 : "pString is a required parameter";
      fragments = new ArrayList<>();
      parse(pString);
      assert !fragments.isEmpty() : "fragments should not be empty after parsing " + pString;
      populateParent();
   }
   
   /**
    * Copies the collection in its iteration order, so a later change to pFragments does not affect
    * this path.
    */
   public DefinitionPath(Collection<DefinitionPathFragment> pFragments)
   {
      if (log.isTrace())
         log.trace("DefinitionPath(" + pFragments + ")");
      assert pFragments != null && !pFragments.isEmpty() : "pFragments is a required parameter";
      fragments = new ArrayList<>(pFragments);
      populateParent();
   }
   
   /**
    * Builds the MONITORED_ENTITY/PACKAGE/PROCEDURE string from the identifier and parses it.
    * Wildcards are rejected by assertion because each part must name exactly one element; the
    * table name becomes the PROCEDURE name.
    */
   public DefinitionPath(Identifier identifier)
   {
      assert identifier != null : "identifier is a required parameter";
      assert !identifier.isMonitoredEntityWild() : "identifier cannot have a wildcard for ME name";
      assert !identifier.isPackageWild() : "identifier cannot have a wildcard for package name";
      assert !identifier.isTableWild() : "identifier cannot have a wildcard for table name";
      fragments = new ArrayList<>();
      parse("/AGENT/MONITORED_ENTITY=" + identifier.getMonitoredEntityName()
         + "/PACKAGE=" + identifier.getPackageName()
         + "/PROCEDURE=" + identifier.getTableName());
      populateParent();
   }
   
   /**
    * Used by populateParent with lessTheLastFragment true. For example, three fragments give a
    * parent of the first two; that parent repeats the step until a single-fragment path ends the
    * recursion.
    */
   private DefinitionPath(List<DefinitionPathFragment> pFragments, boolean lessTheLastFragment)
   {
      if (log.isTrace())
         log.trace("DefinitionPath(" + pFragments + ")");
      assert pFragments != null && !pFragments.isEmpty() : "pFragments is a required parameter";
      if (lessTheLastFragment)
      {
         fragments = new ArrayList<>(pFragments.size() - 1);
         for (int fi = 0; fi < pFragments.size() - 1; fi++)
            fragments.add(pFragments.get(fi));
      }
      else
         fragments = new ArrayList<>(pFragments);
      populateParent();
   }

   /**
    * Concatenates the fragments of each path in argument order. For a call with no arguments Java
    * picks the no-argument constructor instead, and a single path argument yields a copy. Only
    * populateParent's assertion checks the join between adjacent paths.
    */
   public DefinitionPath(DefinitionPath ... paths)
   {
      if (log.isTrace())
         log.trace("DefinitionPath(" + Arrays.toString(paths) + ")");
      fragments = new ArrayList<>();
      for (DefinitionPath p : paths)
      {
         assert p != null : "paths parameter must be array of non-null DefinitionPaths";
         fragments.addAll(p.getFragments());
      }
      populateParent();
   }

   /**
    * Leaves the fragment list empty and parentPath null; Simple XML can create the object through
    * this, fill fragments, then call commit().
    */
   public DefinitionPath()
   {
   }

   public DefinitionPath getParentPath()
   {
      return parentPath;
   }

   /**
    * The type of the last fragment is the type of the whole path; null only for an empty path.
    */
   public DefinitionType getDefinitionType()
   {
      if (fragments.isEmpty())
         return null;
      return fragments.get(fragments.size() - 1).getType();
   }
   
   /**
    * Reads index 1, the fragment directly below the root, and gives null for paths shorter than
    * two.
    */
   public DefinitionType getSecondDefinitionType()
   {
      if (fragments.size() < 2)
         return null;
      return fragments.get(1).getType();
   }

   /**
    * A null or empty name on a final AGENT fragment is reported as null; an empty name on any
    * other type is returned as is.
    */
   public String getDefinitionName()
   {
      if (fragments.isEmpty())
         return null;
      String name = fragments.get(fragments.size() - 1).getName();
      if (Strings.isNullOrEmpty(name) && fragments.get(fragments.size() - 1).getType() == DefinitionType.AGENT)
         return null;
      return name;
   }
   
   /**
    * Returns the name of the first fragment of that type, scanning from the root; later fragments
    * of the same type are ignored, and null means no such fragment.
    */
   public String getDefinitionNameForType(DefinitionType definitionType)
   {
      assert fragments != null : "fragments must be non-null";
      if (fragments.isEmpty())
         return null;
      for (DefinitionPathFragment definitionPathFragment : fragments)
      {
         if (definitionPathFragment.getType().equals(definitionType))
            return definitionPathFragment.getName();
      }
      return null;
   }
   
   /**
    * Drops every fragment of the given type, not just the first. For example, removing TECHNOLOGY
    * from /AGENT/TECHNOLOGY=x/PACKAGE=p gives /AGENT/PACKAGE=p; the new parent chain is then
    * checked by populateParent's assertion.
    */
   public DefinitionPath toPathWithoutType(DefinitionType removeType)
   {
      if (!containsType(removeType))
         return this;
      
      List<DefinitionPathFragment> fragmentsToUse = new ArrayList<>();
      for (DefinitionPathFragment definitionPathFragment : fragments)
      {
         if (!definitionPathFragment.getType().equals(removeType))
            fragmentsToUse.add(definitionPathFragment);
      }
      return new DefinitionPath(fragmentsToUse);
   }
   
   /**
    * Inserts the new fragment after every fragment of addAfterType, so a repeated addAfterType
    * gets one insertion each. Returns this if addType is already present, and throws when
    * addAfterType never occurs.
    */
   public DefinitionPath toPathWithType(DefinitionType addAfterType, DefinitionType addType, String addName) throws ADKException
   {
      if (containsType(addType))
         return this;
      
      boolean addedType = false;
      List<DefinitionPathFragment> fragmentsToUse = new ArrayList<>();
      for (DefinitionPathFragment definitionPathFragment : fragments)
      {
         fragmentsToUse.add(definitionPathFragment);
         if (definitionPathFragment.getType().equals(addAfterType))
         {
            fragmentsToUse.add(new DefinitionPathFragment(addType, addName));
            addedType = true;
         }
      }
      if (!addedType)
         throw new ADKException("Unable to add to " + this + "; no type " + addAfterType + " in path");
      return new DefinitionPath(fragmentsToUse);
   }

   /**
    * Prefixes each fragment with a slash, so an empty path gives an empty string and the root
    * AGENT path starts the string.
    */
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      for (DefinitionPathFragment fragment : fragments)
      {
         sb.append("/");
         sb.append(fragment);
      }
      return sb.toString();
   }

   /**
    * Compares fragments position by position; parentPath is not compared because it is derived
    * from the fragments.
    */
   public boolean equals(Object o)
   {
      if (this == o)
         return true;
      if (!(o instanceof DefinitionPath))
         return false;
      final DefinitionPath other = (DefinitionPath) o;
      if (fragments.size() != other.fragments.size())
         return false;
      for (int i = 0; i < fragments.size(); i++)
      {
         if (!fragments.get(i).equals(other.fragments.get(i)))
            return false;
      }
      return true;
   }

   /**
    * Folds the fragments in order so equal paths hash alike and order matters; for one fragment
    * with hash h the result is 17 * 37 + h = 629 + h, with int overflow wrapping silently.
    */
   public int hashCode()
   {
      int hashCode = 17;
      for (DefinitionPathFragment fragment : fragments)
      {
         hashCode = hashCode * 37 + fragment.hashCode();
      }
      return hashCode;
   }

   @Commit
   public void commit()
   {
      if (log.isTrace())
         log.trace("commit()");
      populateParent();
   }

   /**
    * Walks childPath while its fragments match this path's; once this path runs out, the next
    * child fragment is the one directly below this path. For this=/AGENT/PACKAGE=p and
    * child=/AGENT/PACKAGE=p/RULE=r the result is RULE=r. Throws on any mismatch, and also when the
    * child is not longer than this path.
    */
   public DefinitionPathFragment getFirstNonCommonFragment(DefinitionPath childPath) throws ADKException
   {
      if (log.isTrace())
         log.trace(this + ".getFragment(" + childPath + ")");
      assert childPath != null : "childPath is a required parameter";
      Iterator<DefinitionPathFragment> iter = fragments.iterator();
      for (DefinitionPathFragment dpf : childPath.fragments)
      {
         if (!iter.hasNext())
            return dpf;
         DefinitionPathFragment dpfThis = iter.next();
         if (!dpfThis.equals(dpf))
            throw new ADKException("Not a child: " + childPath + " of " + this);
      }
      throw new ADKException("Not a child: " + childPath + " of " + this);
   }

   /**
    * True only when the argument is strictly longer than this path and begins with all of its
    * fragments; an equal path or a diverging one gives false.
    */
   public boolean isChild(DefinitionPath path)
   {
      if (log.isTrace())
         log.trace(this + ".isChild(" + path + ")");
      assert path != null : "path is a required parameter";
      Iterator<DefinitionPathFragment> iter = fragments.iterator();
      for (DefinitionPathFragment dpf : path.fragments)
      {
         if (!iter.hasNext())
            return true;
         DefinitionPathFragment dpfThis = iter.next();
         if (!dpfThis.equals(dpf))
            return false;
      }
      return false;
   }

   /**
    * Compares only the last fragment, so the path must be non-empty.
    */
   public boolean endsWith(DefinitionPathFragment fragment)
   {
      if (log.isTrace())
         log.trace(this + ".endsWith(" + fragment + ")");
      assert fragment != null : "fragment is a required parameter";
      return fragments.get(fragments.size() - 1).equals(fragment);
   }

   /**
    * True when every fragment of other matches this path from the root; an equal path counts, and
    * an empty other always gives true.
    */
   public boolean startsWith(DefinitionPath other)
   {
      if (log.isTrace())
         log.trace(this + ".startsWith(" + other + ")");
      assert other != null : "other is a required parameter";
      Iterator<DefinitionPathFragment> iter = fragments.iterator();
      for (DefinitionPathFragment dpf : other.fragments)
      {
         if (!iter.hasNext())
            return false;
         if (!dpf.equals(iter.next()))
            return false;
      }
      return true;
   }

   private void parse(String pString)
   {
      if (log.isTrace())
         log.trace("parse(" + pString + ")");
      // Note: don't care if the string starts with slash or not.

      if (pString.indexOf("//") > 0)
      {
         // Reached only when "//" occurs after the first character. A double slash is treated as
         // content inside a fragment, while a single slash ends one.
         List<String> stringFragmentList = new ArrayList<String>(20);
         int searchFromIndex = 0;
         int copyFromIndex = 0;
         // copyFromIndex marks where the current piece starts; searchFromIndex marks where the
         // next slash search begins, which moves past a "//" pair without moving copyFromIndex.
         int slashIndex = pString.indexOf("/");

         while (slashIndex >= 0)
         {
            // The length check keeps charAt in range when the string ends with a single slash.
            if ((slashIndex < pString.length() - 1) && (pString.charAt(slashIndex + 1) == '/'))
            { // Found '//', skip.
               searchFromIndex = slashIndex + 2;
            }
            else
            { // Found '/' but not '//', assume end of path fragment.
               // Skips adding a piece that would be empty, such as the one before a leading slash
               // at index 0.
               if (searchFromIndex < slashIndex - 1)
                  stringFragmentList.add(DefinitionPathFragment.unescapeSlash(pString.substring(copyFromIndex, slashIndex)));
               searchFromIndex = slashIndex + 1;
               copyFromIndex = searchFromIndex;
            }

            slashIndex = pString.indexOf("/", searchFromIndex);
         }
         // Whatever follows the last separator is the final piece; for
         // "/AGENT/TEMPLATE=database//sqlserver" the pieces are "AGENT" and
         // "TEMPLATE=database//sqlserver". A trailing slash leaves an empty piece that the loop
         // below skips.
         stringFragmentList.add(DefinitionPathFragment.unescapeSlash(pString.substring(copyFromIndex)));

         for (String str : stringFragmentList)
         {
            if (!Strings.isNullOrEmpty(str))
            {
               fragments.add(new DefinitionPathFragment(str));
            }
         }
      }
      else
      {
         // Without "//" a plain split is enough; a leading slash produces an empty first piece,
         // and String.split already drops trailing empty pieces.
         String[] pieces = pString.split("/");
         for (String str : pieces)
         {
            if (!Strings.isNullOrEmpty(str))
            {
               fragments.add(new DefinitionPathFragment(str));
            }
         }
      }
   }

   /**
    * Each new parent runs this again on its own fragments, so the recursion ends at the first
    * single-fragment path. For paths of one fragment or none, parentPath is left as it was.
    */
   private void populateParent()
   {
      if (fragments.size() > 1)
         parentPath = new DefinitionPath(fragments, true);
      // Checks that the second-to-last type may hold the last type; deeper levels are checked by
      // the parents' own calls.
      assert parentPath == null || parentPath.getDefinitionType().canBeParentOf(getDefinitionType()) : "type "
            + getDefinitionType()
            + (parentPath == null ? " cannot have no parent" : (" cannot be a child of type " + parentPath.getDefinitionType()));
   }
   
   /**
    * Enum identity is enough to compare types.
    */
   public boolean containsType(DefinitionType type)
   {
      for (DefinitionPathFragment fragment : fragments)
      {
         if (fragment.getType() == type)
         {
            return true;
         }
      }
      
      return false;
   }

   /**
    * Matches a fragment of the type whose name agrees with name under Strings.isSame with its flag
    * set to false; any matching fragment counts, not only the first of that type.
    */
   public boolean containsTypeWithName(DefinitionType type, String name)
   {
      for (DefinitionPathFragment fragment : fragments)
      {
         if (fragment.getType() == type && Strings.isSame(fragment.getName(), name, false))
         {
            return true;
         }
      }

      return false;
   }
   
   /**
    * A read-only view: callers cannot add or remove fragments through it.
    */
   public List<DefinitionPathFragment> getFragments()
   {
      return Collections.<DefinitionPathFragment> unmodifiableList(fragments);
   }

   public int size()
   {
      return fragments.size();
   }

   /**
    * Counts the shared leading fragments and stops at the first difference. For
    * /AGENT/PACKAGE=p/RULE=r against /AGENT/PACKAGE=p/RULE=s the count is 2.
    */
   public int getMatchCount(DefinitionPath otherDefinitionPath)
   {
      assert otherDefinitionPath != null : "otherDefinitionPath is a required parameter";
      int matches = 0;
      for (int fi = 0; fi < fragments.size(); fi++)
      {
         DefinitionPathFragment fragment = fragments.get(fi);
         if (fi < otherDefinitionPath.fragments.size() && fragment.equals(otherDefinitionPath.fragments.get(fi)))
            matches++;
         else
            break;
      }
      return matches;
   }

   /**
    * Keeps the suffix that starts at the first PACKAGE fragment. For example,
    * /AGENT/MONITORED_ENTITY=m/PACKAGE=p/PROCEDURE=t becomes /PACKAGE=p/PROCEDURE=t, a path with
    * no AGENT root. Gives null when there is no PACKAGE.
    */
   public DefinitionPath createPackageRelativePath()
   {
      boolean havePackage = false;
      List<DefinitionPathFragment> packageFragments = new ArrayList<DefinitionPathFragment>();
      for (DefinitionPathFragment fragment : fragments)
      {
         if (fragment.getType() == DefinitionType.PACKAGE)
         {
            havePackage = true;
         }
         if (havePackage)
         {
            packageFragments.add(fragment);
         }
      }
      
      return havePackage ? new DefinitionPath(packageFragments) : null;
   }
   
   /**
    * Grafts the argument's package-relative part under this path: this=/AGENT/MONITORED_ENTITY=m
    * with /AGENT/PACKAGE=p/RULE=r gives /AGENT/MONITORED_ENTITY=m/PACKAGE=p/RULE=r.
    */
   public DefinitionPath createChildPath(DefinitionPath path)
   {
      DefinitionPath packageRelativePath = path.createPackageRelativePath();
      assert packageRelativePath != null : "Path " + path + " cannot be a child of " + this;
      return new DefinitionPath(this, packageRelativePath);
   }
   
   /**
    * If PACKAGE already sits directly under the root, returns this. Otherwise it puts the
    * package-relative suffix under the root path from DefinitionPathConstants, so
    * /AGENT/MONITORED_ENTITY=m/PACKAGE=p/PROCEDURE=t becomes /AGENT/PACKAGE=p/PROCEDURE=t.
    */
   public DefinitionPath createPackageOnlyPath()
   {
      assert containsType(DefinitionType.PACKAGE) : "Cannot create a package only path from " + this;
      assert fragments.size() > 2 : "Cannot create a package only path from " + this;
      if (fragments.get(1).getType() == DefinitionType.PACKAGE)
         return this;
      return new DefinitionPath(DefinitionPathConstants.AGENT, createPackageRelativePath());
   }
   
   /**
    * Takes everything from start to the end; for a path of size 4, start 1 calls subPath(1, 3) and
    * yields fragments 1 to 3.
    */
   public DefinitionPath subPath(int start)
   {
      return subPath(start, size() - start);
   }
   
   public DefinitionPath subPath(int start, int length)
   {
      // end is the inclusive last index. A length of 0 or 1 makes end no greater than start and
      // returns null before the length check runs. With size 4, start 1 and length 2, end is 2 and
      // fragments 1 and 2 are copied.
      int end = start + length - 1;
      if (end <= start)
         return null;
      if (length <= 0 || end >= size())
         throw new IllegalArgumentException("Invalid length for subPath: " + length);
      // Reached with a full-size length only when start is 0, so the whole path is this and no
      // copy is made.
      if (size() == length)
         return this;
      
      Collection<DefinitionPathFragment> frags = new ArrayList<>();
      for (int i = start; i <= end; i++)
      {
         frags.add(fragments.get(i));
      }
      
      return new DefinitionPath(frags);
   }
   
   /**
    * Gives null instead of throwing for an index outside the path.
    */
   public DefinitionPathFragment get(int ndx)
   {
      if (ndx < 0 || ndx >= fragments.size())
         return null;
      return fragments.get(ndx);
   }
   
   /**
    * Keeps fragments up to and including the first fragment of the type. For example,
    * /AGENT/PACKAGE=p/RULE=r ending at PACKAGE gives /AGENT/PACKAGE=p. Throws when the type is
    * absent.
    */
   public DefinitionPath toPathEndingAtType(DefinitionType type) throws ADKException
   {
      if (!containsType(type))
         throw new ADKException(this + "does not contain the type " + type);
      
      List<DefinitionPathFragment> fragmentsToUse = new ArrayList<>(fragments.size());
      for (DefinitionPathFragment definitionPathFragment : fragments)
      {
         fragmentsToUse.add(definitionPathFragment);
         if (definitionPathFragment.getType() == type)
         {
            break;
         }
      }
      return new DefinitionPath(fragmentsToUse);
   }
   
   /**
    * Rebuilds only the last fragment under the existing parentPath. Returns this when the name is
    * unchanged, and an AGENT last fragment still ends up with a null name because the constructor
    * drops it.
    */
   public DefinitionPath toPathWithNewName(String newName)
   {
      assert newName != null : "newName is a required parameter";
      if (newName.equals(getDefinitionName()))
         return this;
      return new DefinitionPath(getParentPath(), getDefinitionType(), newName);
   }

   /**
    * Orders by string form, so a path sorts directly before its own descendants; /AGENT precedes
    * /AGENT/PACKAGE=p because it is a prefix.
    */
   public int compareTo(DefinitionPath otherDefinitionPath)
   {
      return toString().compareTo(otherDefinitionPath.toString());
   }
   
   /**
    * Throws IndexOutOfBoundsException on an empty path, unlike get(int), which returns null.
    */
   public DefinitionPathFragment getLastElement()
   {
      return fragments.get(fragments.size() - 1);
   }

   /**
    * Checks if the specified types have the same names between this path and the other path.
    * For example, if you have two paths:
    * ...
    * Path1
    * /AGENT/MONITORED_ENTITY=DB2/PACKAGE=DB2/PROCEDURE=Listener
    * 
    * Path2
    * /AGENT/MONITORED_ENTITY=DB2/PACKAGE=DB3/PROCEDURE=Publisher
    * ...
    * Both path1 and path2 have the same ME names and same agent name but not same names for package or procedure.
    * 
    * @param other the other path
    * @param types the types you want to compare the names of.
    * @return true if all the types have the same name between the paths.
    */
   public boolean hasSameNamesForTypes(DefinitionPath other, DefinitionType... types)
   {
      // For each type, takes the name from other's first fragment of that type and asks whether
      // this path has any fragment of that type with that name. An empty types list gives true.
      assert other != null : "other is a required argument";
      assert types != null : "types is a required argument";
      for (DefinitionType definitionType : types)
      {
         String nameFromOther = other.getDefinitionNameForType(definitionType);
         if (!containsTypeWithName(definitionType, nameFromOther))
            return false;
      }
      return true;
   }
   
   /**
    * Converts configuration XPath steps to fragments: each step name is matched against
    * DefinitionType, with two element names mapped explicitly as fallbacks. An AGENT root is
    * prepended when missing, so the result is rooted the same way as paths built by the
    * constructors.
    */
   public static DefinitionPath fromXPath(String xpath) throws ADKException
   {
      if (log.isDebug())
         log.debug("fromXPath(" + xpath + ")");
      
      assert xpath != null : "xpath is a required parameter";
      XPathFragment[] xpathFragments = XPathFactory.getFragments(xpath);
      List<DefinitionPathFragment> dpfs = new ArrayList<DefinitionPathFragment>(xpathFragments.length);
      for (XPathFragment xpf : xpathFragments)
      {
         // An unmatched step name leaves defType null so the fallbacks below can try it.
         DefinitionType defType = CollectionUtils.findEnum(DefinitionType.class, xpf.getName()); 
         DefinitionPathFragment dpf = null;
         if (defType == null)
         {
            if ("monitoredEntity".equalsIgnoreCase(xpf.getName()))
               defType = DefinitionType.MONITORED_ENTITY;
            else if ("monitoredEntityTemplate".equalsIgnoreCase(xpf.getName()))
            {
               // A template step is named by its template type rather than a name attribute; if
               // that type is empty, dpf stays null and the name attribute is used below.
               defType = DefinitionType.TEMPLATE;
               String templateType = XPathFactory.getMonitoredEntityTemplateType(xpf);
               if (!Strings.isNullOrEmpty(templateType))
                  dpf = new DefinitionPathFragment(defType, templateType);
            }
         }
         if (defType == null)
            throw new ADKException("Unable to find definition type for: " + xpf);
         if (dpf == null)
            dpf = new DefinitionPathFragment(defType, xpf.getAttributeValue("name"));
         dpfs.add(dpf);
      }
      
      // Paths from XPath always start at AGENT; a bare "/AGENT", which yields no fragments here,
      // becomes the root path alone. Any other empty result fails the constructor's assertion.
      if (dpfs.size() > 0 && !dpfs.get(0).getType().equals(DefinitionType.AGENT))
         dpfs.add(0, new DefinitionPathFragment(DefinitionType.AGENT, null));
      else if (dpfs.size() == 0 && xpath.equalsIgnoreCase("/AGENT"))
         dpfs.add(new DefinitionPathFragment(DefinitionType.AGENT, null));
         
      return new DefinitionPath(dpfs);
   }
   
   public String to2xXPath() throws ADKException
   {
      StringBuilder sb = new StringBuilder(64);
      for (DefinitionPathFragment dpf : fragments)
      {
         switch (dpf.getType())
         {
            case AGENT:
               sb.append(".");
               // The AGENT root only contributes the "." context step.
               continue;
               
            case COLLECTOR:
            // COLLECTOR and SERVICE both map to the same plugin element, so the XPath no longer
            // tells them apart.
            case SERVICE:
               populateXPathFragment(sb, "plugin", dpf.getName());
               break;
               
            case CONNECTION:
               populateXPathFragment(sb, "connection", dpf.getName());
               break;

            case MONITORED_ENTITY:
               populateXPathFragment(sb, "monitoredEntity", dpf.getName());
               break;

            case PACKAGE:
               populateXPathFragment(sb, "package", dpf.getName());
               break;

            case PROCEDURE:
               populateXPathFragment(sb, "procedure", dpf.getName());
               break;

            case RULE:
               populateXPathFragment(sb, "rule", dpf.getName());
               break;

            case TEMPLATE:
               populateXPathFragment(sb, "monitoredEntityTemplate", dpf.getName());
               break;
               
            default:
               throw new ADKException("Unsupported definition path type: " + dpf);
         }
      }
      return sb.toString();
   }
   
   /**
    * True when the fragment directly below the root has the given type; paths shorter than two
    * never match.
    */
   public boolean isMajorType(DefinitionType definitionType)
   {
      if (fragments.size() < 2)
         return false;
      return fragments.get(1).getType() == definitionType;
   }
   
   /**
    * Returns true if this path lies below a fragment of the specified definition type.
    * Returns false if the last fragment of this path is itself of the specified type.
    * 
    * @param definitionType the type to look for above the end of this path
    * @return true if this path is a child path of the specified type
    */
   public boolean isChildPathOfType(DefinitionType definitionType)
   {
      // A path ending in the type is that element itself, not below it.
      if (definitionType == getDefinitionType())
         return false;
      
      // Once the last type could sit under definitionType, the answer is whether the type appears
      // anywhere earlier in the path. Otherwise the check moves up one level through parentPath;
      // reaching the type itself or the root gives false.
      if (getDefinitionType().canBeChildOf(definitionType))
      {
         return containsType(definitionType) && getDefinitionType() != definitionType;
      }
      
      if (size() > 1)
         return getParentPath().isChildPathOfType(definitionType);
      return false;
   }
   
   /**
    * True if the path lies below at least one of the types; an empty argument list gives false.
    */
   public boolean isChildPathOfAnyType(DefinitionType... definitionTypes)
   {
      for (DefinitionType definitionType : definitionTypes)
         if (isChildPathOfType(definitionType))
            return true;
      return false;
   }

   private static final void populateXPathFragment(final StringBuilder sb, final String type, final String name) 
   {
      // The name of an MonitoredEntityTemplate could be truncated by the version
      if (!"monitoredEntityTemplate".equals(type))
         sb.append("/").append(type).append("[@name=\"").append(name).append("\"]");
      else
         sb.append("/").append(type).append("[starts-with(@type,\"").append(name).append("\")]");
   }
   
   /**
    * The two-fragment constructor asserts that PACKAGE can hold RULE and that both names are
    * non-null.
    */
   public static DefinitionPath createRulePath(String packageName, String ruleName)
   {
      return new DefinitionPath(DefinitionPathConstants.AGENT
         , DefinitionType.PACKAGE, packageName
         , DefinitionType.RULE, ruleName);
   }
   
   /**
    * A single MONITORED_ENTITY fragment under the root path from DefinitionPathConstants.
    */
   public static DefinitionPath createMEPath(String meName)
   {
      return new DefinitionPath(DefinitionPathConstants.AGENT
         , DefinitionType.MONITORED_ENTITY, meName);
   }
}

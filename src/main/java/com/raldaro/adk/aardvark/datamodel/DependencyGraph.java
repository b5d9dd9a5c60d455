/*
 * Builds a directed graph of one package's procedures and rules, with typed edges for data
 * dependencies, script execution, connection setup and rule references, and finds the first
 * circular path in it. The constructor works in fixed phases. It makes one node per procedure,
 * then records each connection's version-detection and on-connect procedures. Next it adds edges
 * from each procedure's dependencies, query scripts and query connections, then a node and edges
 * for each rule, and finally captures the node and edge arrays. The recorded connection procedures
 * are shared state: the query phase skips script and connection edges for them, and the loop
 * search never starts from them. Script texts are parsed on a helper thread with a bounded wait.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.aardvark.digraph.BasicDigraph;
import com.raldaro.adk.aardvark.digraph.BasicEdge;
import com.raldaro.adk.aardvark.digraph.BasicNode;
import com.raldaro.adk.aardvark.digraph.Digraph;
import com.raldaro.adk.aardvark.digraph.Edge;
import com.raldaro.adk.aardvark.digraph.Node;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionParseException;
import com.raldaro.adk.data.expression.jython.JythonExpression;
import com.raldaro.adk.data.expression.jython.JythonScriptProcessor;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DependencyGraph
    extends BasicDigraph
{
    /**
     * Graph node holding the data model object it stands for, either a procedure or a rule; loop
     * reports are built from these objects.
     */
    public static class GraphNode
        extends BasicNode
    {
        protected DMObject object;
        public GraphNode(Digraph d, DMObject o)
        {
            super(d);
            this.object = o;
        }
        public DMObject getObject() { return object; }
        public String toString()
        {
            if (object == null)
                return "GraphNode()";
            else
                return "GraphNode(" + object + ")";
            
        }
    }
    /**
     * Edge type codes kept in each GraphEdge; the constructor uses all four.
     */
    public static final int EDGE_TYPE_DEPENDENCY = 0;
    public static final int EDGE_TYPE_EXECUTION = 1;
    public static final int EDGE_TYPE_CONNECTION = 2;
    public static final int EDGE_TYPE_RULE = 3;
    private static final Log log = new Log(DependencyGraph.class.getName());
    /**
     * Edge tagged with one of the EDGE_TYPE codes; loop search follows child nodes without looking
     * at the type.
     */
    public static class GraphEdge
        extends BasicEdge
    {
        protected int type;
        public GraphEdge(Digraph d, int t)
        {
            super(d);
            this.type = t;
        }
        public int getType() { return type; }
    }
    /**
     * Snapshots of the base graph's arrays, taken at the end of the constructor and returned by
     * getNodes and getEdges; only edge removal refreshes one of them.
     */
    protected Node[] nodeArray;
    protected Edge[] edgeArray;
    
    /**
     * Filled during the connection phase, so it is complete before the query phase reads it; field
     * initializers run before the constructor body, so it is never null there.
     */
    protected Set<DMProcedure> versionDetectAndOnConnectProcedures = new HashSet<DMProcedure>();
    
    public DependencyGraph(DMPackage pkg)
    {
        // One parser is reused for every rule's guard and threshold expression; each
        // setExpressionText call replaces the previous text.
        JythonScriptProcessor parser = new JythonScriptProcessor("", "", pkg.getName());
        // Filled before any edge is made, so a later lookup for any procedure of the package finds
        // its node whatever the procedure order.
        Map<DMProcedure, GraphNode> nodeMap = new HashMap<DMProcedure, GraphNode>();
        for (DMProcedure proc : pkg.getProcedures())
        {
            GraphNode node = new GraphNode(this, proc);
            nodeMap.put(proc, node);
            add(node);
        }
        // For each connection, the nodes of its version-detection and on-connect procedures, in
        // that order; queries on the connection later get a connection edge to each one.
        Map<DMConnection, List<GraphNode>> connectionChain =
            new HashMap<DMConnection, List<GraphNode>>();
        for (DMConnection conn : pkg.getConnections())
        {
            List<GraphNode> chainRoots = new ArrayList<GraphNode>();
            // prev stays null in this loop, so createProcedureConnectionNode adds no edge between
            // chained procedures; it only records each one and returns its node.
            GraphNode prev = null;
            DefinitionPath versionProcedurePath = conn.getVersionDetectionProcedurePath();
            String verDetectProcName = (versionProcedurePath != null)? versionProcedurePath.getDefinitionName() : null;
            // A connection without a version-detection path contributes only its on-connect
            // procedures; names with no matching procedure are dropped.
            if (verDetectProcName != null)
            {
                GraphNode node = createProcedureConnectionNode(pkg, nodeMap, prev,
                                                               verDetectProcName);
                if (node != null)
                    chainRoots.add(node);
            }
            for (DMProcedureRef ref : conn.getOnConnectProcedures())
            {
                GraphNode node = createProcedureConnectionNode(pkg, nodeMap, prev,
                                                               ref.getName());
                if (node != null)
                    chainRoots.add(node);
            }
            connectionChain.put(conn, chainRoots);
        }
        // Second pass over the procedures adds edges for declared dependencies, query
        // dependencies, tables read by query scripts and query connections.
        for (DMProcedure proc : pkg.getProcedures())
        {
            GraphNode targetNode = nodeMap.get(proc);
            for (DMDependency dep : proc.getDependencies())
            {
                // Only identifiers that are package-wild or name this package (ignoring case)
                // produce an edge; references to other packages stay out of the graph.
                Identifier id = new FixedIdentifier(dep.getName());
                if (id.isPackageWild() || id.getPackageName().equalsIgnoreCase(pkg.getName()))
                    createProcedureNode(pkg, nodeMap, targetNode, id.getTableName(),
                                        EDGE_TYPE_DEPENDENCY, false);
            }
            
            // Computed over all queries before the loop below, so the same-name table rule applies
            // to every query of the procedure, including queries that come before the first named
            // one.
            boolean haveNamedQueries = false;
            for (DMQuery query : proc.getQueries())
            {
                if (!Strings.isNullOrEmpty(query.getCallableName()))
                {
                    haveNamedQueries = true;
                    break;
                }
            }
            
            for (DMQuery query : proc.getQueries())
            {
                for (DMDependency dep : query.getDependencies())
                {
                    Identifier id = new FixedIdentifier(dep.getName());
                    if (id.isPackageWild() || id.getPackageName().equalsIgnoreCase(pkg.getName()))
                        createProcedureNode(pkg, nodeMap, targetNode, id.getTableName(),
                                            EDGE_TYPE_DEPENDENCY, false);
                }

                // See if this procedure is used as one of the chained methods for version
                // detection or connection ...
                if (versionDetectAndOnConnectProcedures.contains(proc)) // ... if so, then skip.
                    continue;
                
                // Chained connection procedures never reach this point, though their dependency
                // edges above are still added; each in-package table a script reads becomes an
                // execution edge from this procedure.
                if (query.isScript())
                {                    
                    ScriptTextParser stp = new ScriptTextParser(pkg.getName(), proc, query);
                    // Blocks for at most 2000 ms; if parsing has not finished by then, the script
                    // yields no tables.
                    stp.parseAndWait();
                    
                    for (Identifier id : stp.getRequiredTables())
                    {
                        // In a procedure with named queries, a table with the same name
                        // as this procedure is ignored.
                        if (haveNamedQueries && id.getTableName().equalsIgnoreCase(proc.getName()))
                            continue;
                        
                        if (id.isPackageWild() || id.getPackageName().equalsIgnoreCase(pkg.getName()))
                            createProcedureNode(pkg, nodeMap, targetNode, id.getTableName(),
                                                EDGE_TYPE_EXECUTION, false);
                    }
                }
                // A query whose connection name matches no connection gets no connection edges.
                DMConnection conn = pkg.findConnection(query.getConnectionName());
                if (conn == null)
                    continue;
                
                List<GraphNode> chainRoots = connectionChain.get(conn);
                // Connection edges run from the querying procedure to each chain procedure, once
                // per query, so a procedure with two queries on the same connection gets two
                // parallel edges to each.
                for (Iterator<GraphNode> it = chainRoots.iterator(); it.hasNext();)
                {
                    Edge edge = new GraphEdge(this, EDGE_TYPE_CONNECTION);
                    add(edge);
                    connect(edge, targetNode, it.next());
                }
            }
        }
        
        // Each rule gets its own node. Edges go from the rule to the procedures its guard and
        // threshold read, while action procedures get edges in the reverse direction because they
        // are created with forward set.
        for (DMRule rule : pkg.getRules())
        {
            GraphNode ruleNode = new GraphNode(this, rule);
            add(ruleNode);
            // A guard that fails to parse adds no edges and does not stop the threshold from being
            // read.
            try
            {
                parser.setExpressionText(rule.getGuardExpression());
                for (Identifier id : parser.getRequiredTables())
                {
                    if (id.isPackageWild() || id.getPackageName().equalsIgnoreCase(pkg.getName()))
                        createProcedureNode(pkg, nodeMap, ruleNode, id.getTableName(),
                                            EDGE_TYPE_RULE, false);
                }
            }
            catch (ExpressionException ex) { }
            try
            {
                parser.setExpressionText(rule.getThresholdExpression());
                for (Identifier id : parser.getRequiredTables())
                {
                    if (id.isPackageWild() || id.getPackageName().equalsIgnoreCase(pkg.getName()))
                        createProcedureNode(pkg, nodeMap, ruleNode, id.getTableName(),
                                            EDGE_TYPE_RULE, false);
                }
            }
            catch (ExpressionException ex) { }
            for (DMAction action : rule.getActions())
            {
                // An action with a null or blank package name counts as belonging to this package.
                if (action.getPackageName() == null ||
                    action.getPackageName().trim().length() == 0 || 
                    action.getPackageName().equalsIgnoreCase(pkg.getName()))
                {
                    createProcedureNode(pkg, nodeMap, ruleNode, action.getProcedureName(),
                                        EDGE_TYPE_EXECUTION, true);
                }
            }
        }
        // Taken last so the snapshots include every node and edge added above.
        nodeArray = super.getNodes();
        edgeArray = super.getEdges();
    }
    
    // Adds an edge between 'prev' and the node of the named procedure, if the
    // procedure exists.  With 'forward' the edge runs from the procedure node to
    // 'prev', otherwise from 'prev' to the procedure node.
    protected void createProcedureNode(DMPackage pkg, Map<DMProcedure, GraphNode> nodeMap,
                                       GraphNode prev, String name, int edgeType, boolean forward)
    {
        // Names with no matching procedure are skipped, so unresolved references leave nothing in
        // the graph.
        DMProcedure proc = pkg.findProcedure(name);
        if (proc == null)
            return;
        Edge edge = new GraphEdge(this, edgeType);
        add(edge);
        
        if (forward)
            connect(edge, nodeMap.get(proc), prev);
        else
            connect(edge, prev, nodeMap.get(proc));
    }
    
    // Marks the named procedure as a version detection / on-connect procedure and
    // returns its node (null if the procedure does not exist).
    protected GraphNode createProcedureConnectionNode(DMPackage pkg,
                                                      Map<DMProcedure, GraphNode> nodeMap,
                                                      GraphNode prev, String name)
    {
        DMProcedure proc = pkg.findProcedure(name);
        if (proc == null)
            return null;
        
        // Recorded before any edge is made, so the procedure is excluded from script parsing and
        // from loop starts even when no edge is added.
        versionDetectAndOnConnectProcedures.add(proc);
        GraphNode node = nodeMap.get(proc);
        // When a prev node is given, the edge runs from this procedure's node to prev.
        if (prev != null)
        {
            Edge edge = new GraphEdge(this, EDGE_TYPE_CONNECTION);
            add(edge);

            connect(edge, node, prev);
        }
        return node;
    }
    
    /**
     * Return the cached arrays; the node array is not refreshed after construction.
     */
    public Node[] getNodes() { return nodeArray; }
    public Edge[] getEdges() { return edgeArray; }
    
    /**
     * Refreshes the cached edge array only when the base graph reports a removal, so getEdges
     * stays in step with it.
     */
    public boolean remove(Edge anEdge)
    {
        if (super.remove(anEdge))
        {
            edgeArray = super.getEdges();
            return true;
        }
        return false;
    }

    /**
     * Depth-first search that keeps the current path in loop. The node's object is appended on
     * entry. A distinct child whose object is already on the path closes a cycle; that object is
     * appended again and true is returned. Otherwise the search recurses, and on a dead end the
     * node is removed so the path is restored. Example: edges A to B and B to A, starting at A,
     * give [A, B, A]; a self edge on A gives [A, A].
     */
    protected boolean foundLoop(LinkedList<DMObject> loop, GraphNode node)
    {
        loop.addLast(node.object);
        // visited is local to this call, so it only skips parallel edges to the same child; a node
        // reached along another path is searched again.
        Set<GraphNode> visited = new HashSet<GraphNode>();
        for (Iterator<Node> it = node.childNodeIterator(); it.hasNext();)
        {
            GraphNode next = (GraphNode)it.next();
            if (visited.contains(next))
                continue;
            visited.add(next);
            if (loop.contains(next.object))
            {
                // Add the repeated element to show the circular reference
                loop.addLast(next.object);
                return true;
            }
            if (foundLoop(loop, next))
                return true;
        }
        loop.removeLast();
        return false;
    }
    
    /**
     * Tries each node in iteration order as a start, skipping chained connection procedures, and
     * returns the first path found, which ends with the repeated object. Those procedures can
     * still appear inside a path reached from another node. Returns null when no start leads to a
     * cycle.
     */
    public List<DMObject> findFirstCircularLoop()
    {
        for (Iterator<Node> it = nodeIterator(); it.hasNext();)
        {
            GraphNode node = (GraphNode)it.next();
            if (versionDetectAndOnConnectProcedures.contains(node.object))
                continue;
            LinkedList<DMObject> loop = new LinkedList<DMObject>();
            if (foundLoop(loop, node))
                return loop;
        }
        return null;
    }
    
    /**
     * Parses one query's script text on a separate thread so the caller can stop waiting after a
     * bounded time. completed and failed are written by the worker, and waiter is the monitor the
     * caller waits on and the worker notifies.
     */
    private static class ScriptTextParser
        implements Runnable
    {
        private StringBuilder scriptID = new StringBuilder();
        protected JythonExpression parser;
        protected String scriptText;
        protected Object waiter = new Object();
        protected boolean completed = false, failed = false;
        public ScriptTextParser(String pkgName, String scriptType, String scriptName,
                                String scriptText)
        {
            // Label used only in debug messages; type "procedure command", package P and name Q[R]
            // give "procedure command: P.Q[R]".
            this.scriptID.append(scriptType).append(": ").append(pkgName).append('.')
                         .append(scriptName);
            this.parser = new JythonExpression(scriptName, "", pkgName);
            this.scriptText = scriptText;
        }
        
        public ScriptTextParser(String pkgName, DMProcedure procedure, DMQuery query)
        {
            // The script name joins the procedure and query names as proc[query], and the text is
            // the query's command text.
            this(pkgName, "procedure command", procedure.getName() + "[" + query.getName() + "]",
                 query.getCommandText());
        }
        
        /**
         * Starts a daemon worker, so a parse that never returns does not keep the JVM running, and
         * waits up to 2000 ms on waiter for its notify. An interrupt ends the wait early and is
         * not reported.
         */
        public void parseAndWait()
        {
            Thread t = new Thread(this);
            t.setDaemon(true);
            t.start();
            synchronized(waiter)
            {
                try { waiter.wait(2000); } catch (InterruptedException ex) { }
            }
            if (log.isDebug() && !completed && !failed)
                log.debug("Failed to parse script within 1 sec: " + scriptID);
        }
        
        /**
         * Returns no tables unless the worker has finished. completed is also set after a parse
         * failure, and any exception from the parser becomes an empty list.
         */
        public Iterable<Identifier> getRequiredTables()
        {
            if (!completed)
                return Collections.<Identifier>emptyList();
            try
            {
                return parser.getRequiredTables();
            }
            catch (Exception ex)
            {
                return Collections.<Identifier>emptyList();
            }
        }
        
        /**
         * Worker body. The finally block marks completion under the waiter lock and wakes the
         * caller whether or not parsing failed; exceptions other than ExpressionParseException
         * still pass through it first.
         */
        public void run()
        {
            try 
            {
                parser.setExpressionText(scriptText);
            }
            catch (ExpressionParseException ex)
            {
                // Errors whose message contains the quoted 'string' attribute text are not logged,
                // but they still count as failures.
                if (log.isDebug() && ex.getErrorMessage().indexOf("'string' object has no attribute") < 0)
                    log.debug("Error parsing script: " + scriptID + ": " + ex);
                failed = true;
            }
            finally
            {
                synchronized (waiter) 
                {
                    completed = true;
                    waiter.notify();
                }
            }
        }
    }
}

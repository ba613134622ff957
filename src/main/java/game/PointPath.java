/*
 * Builds a waypoint graph from an item table and finds routes through it with A* search. The
 * constructor reads one node per row into a 1-based array, then computes edge lengths in a second
 * pass once every neighbour exists. findPath expands nodes by lowest
 * cost-plus-straight-line-distance priority, traces parent links back from where the search
 * stopped, and writes the route into a caller's Variant array. The open list, traced path and
 * search stamp are instance state reused by every search, so one instance runs one search at a
 * time.
 */
package game;

import common.ObjectList;

import engine.EngineException;
import engine.ItemTable;
import engine.detail.Variant;

import ext.Vector3;

// Waypoint graph loaded from an item table and searched with A*.
public class PointPath
{
    private ObjectList nodeList;
    private ObjectList openList;
    /**
     * Indexed by table row, 1 to rowCount; slot 0 stays null, and neighbour numbers in the table
     * refer to these slots.
     */
    private PathNode[] nodes;
    /**
     * Raised once per search; a node whose searchId differs counts as unvisited, so node fields
     * never need resetting between searches.
     */
    private int searchStamp;

    public PointPath(String tableName)
    {
        this.nodeList = new ObjectList();
        this.openList = new ObjectList();
        this.searchStamp = 0;

        ItemTable table = ItemTable.getTable(tableName);
        int rowCount = table.getRowCount();
        this.nodes = new PathNode[rowCount + 1];

        ObjectList row = new ObjectList();

        try
        {
            for ( int i = 1; i < rowCount + 1; i++ )
            {
                table.loadAll(i, row, false);

                // Cell 1 holds "x,y,z,group" and cell 2 the neighbour row numbers. For example,
                // "10,0,20,3" and "2,5" give a node at (10, 0, 20) in group 3 linked to rows 2 and
                // 5.
                int[] coords = this.parseInts(
                    ((Variant)((Variant)row.get(0)).getArray().get(1)).getString() );
                int[] links = this.parseInts(
                    ((Variant)((Variant)row.get(0)).getArray().get(2)).getString() );

                PathNode node = new PathNode(
                    new Vector3(coords[0], coords[1], coords[2]),
                    coords[3], links
                );

                this.nodes[i] = node;
            }

            // Edge lengths read neighbour positions, so they can only be computed after every row
            // is loaded.
            for ( int i = 1; i < rowCount + 1; i++ )
            {
                this.nodes[i].computeDistances();
            }
        }
        catch ( Exception e )
        {
            // A bad number, a short cell list, or a neighbour number outside the array or naming
            // slot 0 all end here as EngineException code 4.
            throw new EngineException(4, "Don't load PointPath " + tableName);
        }
    }

    private Variant getElement(ObjectList list, int index)
    {
        // Pads the list with new Variants until index exists, so encodePoints reuses existing
        // entries and only appends. Entries past the written count keep their earlier values.
        while ( list.size() < index + 1 )
        {
            list.add( new Variant() );
        }

        return (Variant)list.get(index);
    }

    // Removes and returns the open node with the lowest priority; the last entry fills its slot.
    private PathNode popMin(ObjectList open)
    {
        // A linear scan in which the earliest of equal priorities wins. searchPath only pops while
        // the list is non-empty, since min would otherwise stay -1.
        int top = open.size();
        float cost = Float.MAX_VALUE;
        int min = -1;

        for ( int i = 0; i < top; i++ )
        {
            PathNode pn = (PathNode)open.get(i);
            float tc = pn.priority;

            if ( tc < cost )
            {
                min = i;
                cost = tc;
            }
        }

        PathNode result = (PathNode)open.get(min);
        top--;

        if ( min < top )
        {
            open.set(min, open.peekLast());
        }

        open.pop();
        return result;
    }

    private int[] parseInts(String str)
    {
        // Items are not trimmed, so "1, 2" or an empty string fails in parseInt.
        String[] items = str.split(",");
        int i = 0;
        int count = items.length;
        int[] values = new int[count];

        while ( i < count )
        {
            values[i] = Integer.parseInt(items[i]);
            ++i;
        }

        return values;
    }

    private void tracePath(PathNode dst)
    {
        this.nodeList.clear();

        while ( true )
        {
            // Parent links run back to the source, whose parent is null, so the list holds the
            // route destination first.
            this.nodeList.add(dst);

            if ( dst.parent == null )
            {
                break;
            }

            dst = dst.parent;
        }

    }

    // Writes the traced path into out as x, y, z triples, starting at the source node.
    private int encodePoints(Variant out)
    {
        ObjectList list = out.getArray();
        int top = this.nodeList.size();
        int index = 0;

        // Walking backwards emits the source first. A route 1 to 4 to 7 writes the coordinates of
        // 1, 4 and 7 as nine truncated ints and returns 9.
        for ( int i = top - 1; i >= 0; --i )
        {
            PathNode pn = (PathNode)this.nodeList.get(i);
            Vector3 vec = pn.position;
            Variant x = this.getElement(list, index++);
            x.setNumber((int)vec.x);
            Variant y = this.getElement(list, index++);
            y.setNumber((int)vec.y);
            Variant z = this.getElement(list, index++);
            z.setNumber((int)vec.z);
        }

        return top * 3;
    }

    private int searchPath(PathNode src, PathNode dst, Variant out)
    {
        if ( src == dst )
        {
            // The same start and end returns 0 and leaves out untouched.
            return 0;
        }
        else
        {
            this.openList.clear();
            src.searchId = ++this.searchStamp;
            src.parent = null;
            src.open = true;
            src.priority = 0.0F;
            src.cost = 0.0F;
            this.openList.add(src);
            boolean found = false;
            PathNode current = null;

            while ( this.openList.size() > 0 && !found )
            {
                current = this.popMin(this.openList);
                current.open = false;
                int neighborCount = current.neighbors.length;

                for ( int i = 0; i < neighborCount && !found; i++ )
                {
                    int link = current.neighbors[i];
                    PathNode next = this.nodes[link];

                    // The search ends as soon as the destination appears among an expanded node's
                    // neighbours; current moves to it so the trace starts there.
                    if ( next == dst )
                    {
                        next.parent = current;
                        current = next;
                        found = true;
                    }
                    else if ( next.searchId != this.searchStamp || next.open )
                    {
                        float newCost = current.totalCost(i);
                        int stamp = this.searchStamp;

                        if ( next.searchId != stamp )
                        {
                            next.searchId = stamp;
                            next.parent = current;
                            next.open = true;
                            float distHeuristic =
                                next.position.distance(dst.position);
                            // The heuristic is stored once, on first sight, and reused if a
                            // cheaper route to the node is found later.
                            next.heuristic = distHeuristic;
                            next.priority = newCost + distHeuristic;
                            next.cost = newCost;
                            this.openList.add(next);
                        }
                        else if ( next.open && next.cost > newCost )
                        {
                            next.parent = current;
                            next.priority = newCost + next.heuristic;
                            next.cost = newCost;
                        }
                    }
                }
            }

            // If the open list empties first, current is the last node popped, and the traced
            // route ends there.
            this.tracePath(current);
            return this.encodePoints(out);
        }
    }

    public int findPath(int src, int dst, Variant out)
    {
        PathNode from = this.nodes[src];
        PathNode to = this.nodes[dst];
        return this.searchPath(from, to, out);
    }

    public ObjectList getPoint(int index)
    {
        Vector3 position = this.nodes[index].position;
        ObjectList list = new ObjectList();
        list.add( new Variant((int)position.x) );
        list.add( new Variant((int)position.y) );
        list.add( new Variant((int)position.z) );
        list.add(new Variant(this.nodes[index].group));
        return list;
    }

    /**
     * Non-static so computeDistances can read the outer nodes array.
     */
    private class PathNode
    {
        public PathNode parent;
        public boolean open;
        public int searchId;
        public float priority;
        public float cost;
        public float heuristic;
        public int[] neighbors;
        /**
         * Parallel to neighbors: edgeLengths[i] is the straight-line distance to node
         * neighbors[i].
         */
        public float[] edgeLengths;
        public Vector3 position;
        public int group;

        public PathNode(Vector3 position, int group, int[] neighbors)
        {
            this.neighbors = neighbors;
            this.edgeLengths = new float[neighbors.length];
            this.position = position;
            this.group = group;
        }

        public float totalCost(int index)
        {
            return this.cost + this.edgeLengths[index];
        }

        public void computeDistances()
        {
            for ( int i = 0; i < this.edgeLengths.length; i++ )
            {
                this.edgeLengths[i] =
                    this.position.distance(nodes[this.neighbors[i]].position);
            }
        }
    }
}

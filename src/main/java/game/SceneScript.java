/*
 * Runs a scene script and supplies it with native helper functions. The constructor loads the file
 * named by the "sceneScript" setting. dispatchFunction matches each called name by hash code and
 * either stores a value in the inherited result or returns null after a side effect, passing
 * unknown names to the base class. Helpers cover circle and segment hit tests, 2D rotations,
 * motion setup, vector interpolation, date breakdown, number formatting and PointPath routes.
 * setupRotation must run before interpolatePoints, which reads the rotation, lengths and start
 * vector it fills.
 */
package game;

import adapter.AdaEGL20;

import common.BlendState;
import common.ObjectList;

import engine.GameEngine;
import engine.ItemTable;
import engine.RenderEngine;
import engine.ResourceChecker;
import engine.ScriptBridge;
import engine.Settings;
import engine.detail.RenderCommand;
import engine.detail.Variant;

import ext.Matrix;
import ext.Quaternion;
import ext.Vector3;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class SceneScript extends ScriptBridge
{
    /**
     * Set by setupRotation to the lengths of its two input vectors; interpolatePoints blends
     * between them.
     */
    private float startLength;
    private float endLength;
    /**
     * Shared result list: interpolatePoints, rotatePoint, computeTurn and rotateOffset clear and
     * refill it, so a returned list is only valid until the next of these calls.
     */
    private ObjectList points;
    /**
     * Scratch vectors that setupRotation, interpolatePoints and updateEndpoints all overwrite.
     */
    private Vector3 startVector;
    private Vector3 endVector;
    private Vector3 axis;
    private Quaternion startRotation;
    private Quaternion rotation;
    private Matrix matrix;
    /**
     * The unit start direction saved by setupRotation. interpolatePoints rotates a copy of it
     * because startVector is overwritten on each call.
     */
    private Vector3 initialVector;

    public SceneScript(GameEngine engine)
    {
        super(engine);
        this.points = new ObjectList();
        this.startVector = new Vector3();
        this.endVector = new Vector3();
        this.axis = new Vector3();
        this.startRotation = new Quaternion();
        this.rotation = new Quaternion();
        this.matrix = new Matrix();
        this.initialVector = new Vector3();
        String sceneFile = Settings.getString("sceneScript");
        this.loadScene(sceneFile, 16, 32, 256);
    }

    private float normalizeVector(Vector3 vec)
    {
        // Normalizes in place and returns the original length: (3, 0, 4) has squared length 25, so
        // it becomes (0.6, 0, 0.8) and 5 is returned. A squared length of exactly 0 or 1 is
        // returned unchanged, since the zero vector cannot be scaled and a unit vector needs no
        // change.
        float length = vec.x * vec.x + vec.y * vec.y + vec.z * vec.z;

        if ( length == 1.0F || length == 0.0F )
        {
            return length;
        }
        else
        {
            length = (float)Math.sqrt(length);
            float factor = 1.0F / length;
            vec.x *= factor;
            vec.y *= factor;
            vec.z *= factor;
            return length;
        }
    }

    private int findHit(int x, int y, ObjectList list)
    {
        // Each row is [cx, cy, diameter], and rows whose first entry has type 0 are skipped. The
        // first row whose circle strictly contains the point wins; otherwise the result is -1.
        int rowCount = list.size();

        for ( int i = 0; i < rowCount; i++ )
        {
            ObjectList row = ((Variant)list.get(i)).getArray();

            if ( ((Variant)row.get(0)).getType() != 0 )
            {
                int cx = ((Variant)row.get(0)).getInt();
                int cy = ((Variant)row.get(1)).getInt();
                int r = ((Variant)row.get(2)).getInt() / 2;
                int dx = cx - x;
                int dy = cy - y;

                // The axis checks reject distant points before squaring. With centre (100, 100),
                // diameter 20 (r = 10) and point (106, 107), the test gives 36 + 49 = 85 < 100, a
                // hit.
                if ( Math.abs(dx) < r && Math.abs(dy) < r &&
                    dx * dx + dy * dy < r * r )
                {
                    return i;
                }
            }
        }

        return -1;
    }

    private ObjectList interpolatePoints(float t)
    {
        // rotation is reset to identity before the nlerp. So t = 0 keeps the start direction, and
        // t = 1 applies the full rotation from setupRotation.
        this.rotation.set(0.0F, 0.0F, 0.0F, 1.0F).nlerp(this.startRotation, t);
        this.rotation.toRotationMatrix(this.matrix);
        this.matrix.mult(this.startVector.set(this.initialVector));
        // The length is blended too: lengths 10 and 20 at t = 0.5 give 15. The three coordinates
        // are then truncated to ints.
        this.startVector.mult(this.startLength * (1.0F - t) + this.endLength * t);
        this.points.clear();
        Variant px = BlendState.obtain();
        px.setNumber((int)this.startVector.x);
        this.points.add(px);
        Variant py = BlendState.obtain();
        py.setNumber((int)this.startVector.y);
        this.points.add(py);
        Variant pz = BlendState.obtain();
        pz.setNumber((int)this.startVector.z);
        this.points.add(pz);
        return this.points;
    }

    private ObjectList getDateTime(int epochSeconds)
    {
        Calendar cal = Calendar.getInstance();
        // The 1000L makes the product a long; seconds above about 2.1 million would overflow an
        // int once multiplied. Calendar uses the default time zone, and its zero-based month is
        // shifted to 1..12.
        cal.setTime( new Date(epochSeconds * 1000L) );
        ObjectList list = new ObjectList();
        list.add( new Variant( cal.get(Calendar.YEAR) ) );
        list.add( new Variant( cal.get(Calendar.MONTH) + 1 ) );
        list.add( new Variant( cal.get(Calendar.DAY_OF_MONTH) ) );
        list.add( new Variant( cal.get(Calendar.HOUR_OF_DAY) ) );
        list.add( new Variant( cal.get(Calendar.MINUTE) ) );
        list.add( new Variant( cal.get(Calendar.SECOND) ) );
        return list;
    }

    // Rotates (x, y) by an angle given in 1/256 degrees.
    private ObjectList rotatePoint(int x, int y, int angle)
    {
        // For example, angle 23040 is 90 degrees, which turns (10, 0) into (0, 10) after
        // truncation.
        double angleRad = Math.toRadians(angle * (1.0F / 256.0F));
        double sinA = Math.sin(angleRad);
        double cosA = Math.cos(angleRad);
        double dx = x;
        double dy = y;
        this.points.clear();
        Variant px = BlendState.obtain();
        px.setNumber( (int)(cosA * dx - sinA * dy) );
        this.points.add(px);
        Variant py = BlendState.obtain();
        py.setNumber( (int)(cosA * dy + sinA * dx) );
        this.points.add(py);
        return this.points;
    }

    private ObjectList computeTurn(int x1, int y1, int x2, int y2, int radius)
    {
        // Returns [angle, angle + 180, x, y], where (x, y) lies radius back from (x2, y2) toward
        // (x1, y1). From (0, 0) to (10, 0) with radius 4, atan2 gives 0, the angle is 90, the
        // offsets are (4, 0), and the result is [90, 270, 6, 0].
        int angle = (int)( Math.toDegrees(
            Math.atan2( -(float)(y2 - y1), (float)(x2 - x1) ) ) + 90.0D );
        double sinA = Math.sin( Math.toRadians(angle) );
        int offsetX = (int)(radius * sinA);
        double cosA = Math.cos( Math.toRadians(angle) );
        int offsetY = (int)(radius * cosA);
        this.points.clear();
        Variant facing = BlendState.obtain();
        facing.setNumber(angle);
        this.points.add(facing);
        Variant back = BlendState.obtain();
        back.setNumber(angle + 180);
        this.points.add(back);
        Variant px = BlendState.obtain();
        px.setNumber(x2 - offsetX);
        this.points.add(px);
        Variant py = BlendState.obtain();
        py.setNumber(y2 - offsetY);
        this.points.add(py);
        return this.points;
    }

    private ObjectList rotateOffset(ObjectList points, int x, int y,
            boolean clockwise)
    {
        // The points parameter shadows the field. Its entries 3-5 and 6-8 are read as two x, y, z
        // triples, and the angle is the x-z direction from the first to the second; output goes to
        // this.points.
        float dx = ((Variant)points.get(6)).getInt() - ((Variant)points.get(3)).getInt();
        float dz = ((Variant)points.get(8)).getInt() - ((Variant)points.get(5)).getInt();
        double angle = Math.atan2(dz, dx);

        // Without clockwise the angle is negated, so the offset turns the other way.
        if ( !clockwise )
        {
            angle = -angle;
        }

        double sinA = Math.sin(angle);
        double cosA = Math.cos(angle);
        double xf = x;
        double yf = y;
        this.points.clear();
        Variant px = BlendState.obtain();
        px.setNumber( (int)(cosA * xf - sinA * yf) );
        this.points.add(px);
        Variant py = BlendState.obtain();
        py.setNumber( (int)(cosA * yf + sinA * xf) );
        this.points.add(py);
        return this.points;
    }

    private void setupRotation(int x1, int y1, int z1,
            int x2, int y2, int z2)
    {
        this.startLength = this.normalizeVector( this.startVector.set(x1, y1, z1) );
        this.endLength = this.normalizeVector( this.endVector.set(x2, y2, z2) );
        this.axis.set(this.startVector).cross(this.endVector).normalize();
        float angle = (float)Math.acos( this.startVector.dot(this.endVector) );
        this.startRotation.fromAngleNormalAxis( angle, this.axis.x, this.axis.y,
            this.axis.z );
        this.initialVector.set(this.startVector);
    }

    private void updateEndpoints(AdaEGL20 gl, int length, ObjectList out)
    {
        Matrix mat = gl.getModelMatrix();
        // The local x axis from -length to +length is transformed by the model matrix. Only x and
        // z of each end are written, into out[0..3], which must already hold four Variants.
        this.startVector.set(-length, 0.0F, 0.0F);
        mat.transform(this.startVector);
        this.endVector.set(length, 0.0F, 0.0F);
        mat.transform(this.endVector);
        Variant x1 = (Variant)out.get(0);
        x1.setNumber( (int)this.startVector.x );
        Variant z1 = (Variant)out.get(1);
        z1.setNumber( (int)this.startVector.z );
        Variant x2 = (Variant)out.get(2);
        x2.setNumber( (int)this.endVector.x );
        Variant z2 = (Variant)out.get(3);
        z2.setNumber( (int)this.endVector.z );
    }

    private void updateTransform(AdaEGL20 gl, boolean hasScale, ObjectList out)
    {
        Matrix mat = gl.getModelMatrix();
        Variant x = (Variant)out.get(0);
        x.setNumber( (int)mat.m03 );
        Variant z = (Variant)out.get(1);
        z.setNumber( (int)mat.m23 );

        // The y scale is stored in hundredths, e.g. 1.5 becomes 150.
        if ( hasScale )
        {
            Vector3 scale = mat.getScale();
            float value = scale.y * 100.0F;
            Variant y = (Variant)out.get(2);
            y.setNumber( (int)value );
        }
    }

    private void setMotion3D(ObjectList lvals, float tx, float ty, float tz,
            int speed)
    {
        // lvals holds [x, y, z] on entry and receives [vx, vy, vz, angle, 0, steps] in entries 3
        // to 8. The angle is the x-z heading plus 90 degrees, so a target straight along +x gives
        // 90.
        int x = ((Variant)lvals.get(0)).getInt();
        int y = ((Variant)lvals.get(1)).getInt();
        int z = ((Variant)lvals.get(2)).getInt();
        float dx = tx - x;
        float dy = ty - y;
        float dz = tz - z;
        double angle = Math.atan2(-dz, dx);
        angle = Math.toDegrees(angle) + 90.0D;
        int duration;

        // A positive speed derives the step count from distance, e.g. (30, 0, 40) at speed 5 gives
        // 10 steps and velocity (3, 0, 4); zero or negative speed is taken as a step count of
        // -speed. At least one step is taken, so a target within one step is reached in one.
        if ( speed > 0 )
        {
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            duration = Math.max(1, (int)(dist / speed));
        }
        else
        {
            duration = Math.max(1, -speed);
        }

        float scale = 1.0F / duration;
        // Velocities are truncated, so the steps may fall short: dx 10 over 3 steps gives vx 3 and
        // covers 9.
        int vx = (int)(dx * scale);
        int vy = (int)(dy * scale);
        int vz = (int)(dz * scale);
        Variant out = (Variant)lvals.get(3);
        out.setNumber(vx);
        out = (Variant)lvals.get(4);
        out.setNumber(vy);
        out = (Variant)lvals.get(5);
        out.setNumber(vz);
        out = (Variant)lvals.get(6);
        out.setNumber( (int)angle );
        out = (Variant)lvals.get(7);
        out.setNumber(0);
        out = (Variant)lvals.get(8);
        out.setNumber(duration);
    }

    private void setMotion2D(ObjectList lvals, float tx, float ty, int speed)
    {
        // Same rules as setMotion3D in the plane: lvals holds [x, y] and receives [vx, vy, angle,
        // 0, steps] in entries 2 to 6. From (0, 0) to (0, -20) at speed 5 this gives angle 180, 4
        // steps and vy -5.
        int x = ((Variant)lvals.get(0)).getInt();
        int y = ((Variant)lvals.get(1)).getInt();
        float dx = tx - x;
        float dy = ty - y;
        double angle = Math.atan2( -dy, dx );
        angle = Math.toDegrees(angle) + 90.0D;
        int duration;

        if ( speed > 0 )
        {
            double dist = Math.sqrt(dx * dx + dy * dy);
            duration = Math.max(1, (int)(dist / speed));
        }
        else
        {
            duration = Math.max(1, -speed);
        }

        float scale = 1.0F / duration;
        int vx = (int)(dx * scale);
        int vy = (int)(dy * scale);
        Variant out = (Variant)lvals.get(2);
        out.setNumber(vx);
        out = (Variant)lvals.get(3);
        out.setNumber(vy);
        out = (Variant)lvals.get(4);
        out.setNumber( (int)angle );
        out = (Variant)lvals.get(5);
        out.setNumber(0);
        out = (Variant)lvals.get(6);
        out.setNumber(duration);
    }

    private boolean segmentsIntersect(float x1, float y1, float x2, float y2,
            float x3, float y3, float x4, float y4)
    {
        // Solves p1 + alpha (p2 - p1) = p3 + gamma (p4 - p3) by Cramer's rule. Parallel or
        // collinear pairs give det 0 and count as no intersection.
        float det = (x2 - x1) * (y3 - y4) - (x3 - x4) * (y2 - y1);

        if ( det == 0.0F )
        {
            return false;
        }
        else
        {
            float x3_x1 = x3 - x1;
            float y3_y1 = y3 - y1;
            // Both parameters must lie in [0, 1], so touching endpoints counts. For (0, 0)-(2, 2)
            // against (0, 2)-(2, 0), det is 8 and alpha and gamma are both 0.5, meeting at (1, 1).
            float alpha = ((y3 - y4) * x3_x1 - (x3 - x4) * y3_y1) / det;

            if ( alpha < 0.0F || alpha > 1.0F )
            {
                return false;
            }
            else
            {
                float gamma = ((x2 - x1) * y3_y1 - x3_x1 * (y2 - y1)) / det;
                return !(gamma < 0.0F) && !(gamma > 1.0F);
            }
        }
    }

    // The query line is given in 1/256 units and scaled down before testing.
    private boolean hitTestLine(float x1, float y1, float x2, float y2,
            ObjectList segments)
    {
        // A query from 256 to 512 becomes 1 to 2. Stored segments are compared in whole units, and
        // rows with a type-0 first entry are skipped.
        x1 *= 0.00390625F;
        y1 *= 0.00390625F;
        x2 *= 0.00390625F;
        y2 *= 0.00390625F;
        int rowCount = segments.size();

        for ( int i = 0; i < rowCount; i++ )
        {
            ObjectList segment = ((Variant)segments.get(i)).getArray();

            if ( ((Variant)segment.get(0)).getType() != 0 &&
                this.segmentsIntersect(
                    x1, y1, x2, y2,
                    ((Variant)segment.get(0)).getInt(),
                    ((Variant)segment.get(1)).getInt(),
                    ((Variant)segment.get(2)).getInt(),
                    ((Variant)segment.get(3)).getInt() ) )
            {
                return true;
            }
        }

        return false;
    }

    // Script functions are matched by the hash code of their name.
    @Override
    public Variant dispatchFunction(ResourceChecker checker, String name,
            Variant[] args)
    {
        // Calls run only for a side effect return null; every other case returns this.result.
        // Array results from the geometry helpers are the shared points list.
        switch (name.hashCode())
        {
            // Takes a PointPath object and a row number; the result is [x, y, z, group].
            case -1926811200:
                this.result.setArray(
                    ( (PointPath)args[0].getObject() )
                        .getPoint( args[1].getInt() ) );
                break;

            case -953638331:
                // Formats hundredths with two decimals, e.g. 1234 becomes "12.34"; the separator
                // follows the default locale.
                DecimalFormat fmt = new DecimalFormat("0.00");
                String str = fmt.format(args[0].getInt() / 100.0F);
                this.result.setString(str);
                break;

            case -931445273:
                RenderEngine.queueGenericCall("getLineData", args[1].getArray(),
                    args[0].getInt(), 0, 0, 0, 0, 0, 0);
                return null;

            case -830941865:
                // The flag is queued as 1 or 0.
                boolean erase = args[0].getBoolean();
                RenderEngine.queueGenericCall("getPointData", args[1].getArray(),
                    erase ? 1 : 0, 0, 0, 0, 0, 0, 0);
                return null;

            case -812246052:
                // Computes a * c / b in float. Results strictly between 0 and 1 become 1, and
                // others are truncated: 3 * 1 / 10 gives 1, and 7 * 5 / 2 gives 17.
                float ratio = (float)args[0].getInt() *
                    args[2].getInt() / args[1].getInt();

                if ( ratio > 0.0F && ratio < 1.0F )
                {
                    this.result.setNumber(1);
                }
                else
                {
                    this.result.setNumber( (int)ratio );
                }

                break;

            case -658062426:
                this.result.setArray(
                    this.rotatePoint(
                        args[0].getInt(),
                        args[1].getInt(),
                        args[2].getInt() ) );
                break;

            case -461261028:
                this.result.setNumber(
                    this.findHit(
                        args[0].getInt(),
                        args[1].getInt(),
                        args[2].getArray() ) );
                break;

            case 114682624:
                this.result.setArray(
                    this.rotateOffset(
                        args[0].getArray(),
                        args[1].getInt(),
                        args[2].getInt(),
                        args[3].getBoolean() ) );
                break;

            case 370198109:
                this.setMotion2D(
                    args[0].getArray(),
                    args[1].getInt(),
                    args[2].getInt(),
                    args[3].getInt() );
                return null;

            case 370198110:
                this.setMotion3D(
                    args[0].getArray(),
                    args[1].getInt(),
                    args[2].getInt(),
                    args[3].getInt(),
                    args[4].getInt() );
                return null;

            case 557939154:
                this.result.setBoolean(
                    this.hitTestLine(
                        args[0].getInt(),
                        args[1].getInt(),
                        args[2].getInt(),
                        args[3].getInt(),
                        args[4].getArray() ) );
                break;

            case 783830930:
                this.result.setArray(
                    this.computeTurn(
                        args[0].getInt(),
                        args[1].getInt(),
                        args[2].getInt(),
                        args[3].getInt(),
                        args[4].getInt() ) );
                break;

            case 870212972:
                // The percentage becomes t, e.g. 50 gives 0.5.
                this.result.setArray( this.interpolatePoints(
                    args[0].getInt() * 0.01F) );
                break;

            case 909877675:
                String tableName =
                    ItemTable.getTableName( args[0].getInt() );
                // Every call loads a new graph from the table whose name the numeric id resolves
                // to.
                this.result.setObject( new PointPath(tableName) );
                break;

            case 1318691376:
                this.setupRotation(
                    args[0].getInt(),
                    args[1].getInt(),
                    args[2].getInt(),
                    args[3].getInt(),
                    args[4].getInt(),
                    args[5].getInt() );
                return null;

            case 1536943313:
                // args[3] is resolved to the Variant that receives the coordinates; the result is
                // the count of numbers written.
                this.result.setNumber(
                    ( (PointPath)args[0].getObject() ).findPath(
                        args[1].getInt(),
                        args[2].getInt(),
                        args[3].resolve() ) );
                break;

            case 1774395399:
                this.result.setArray( this.getDateTime(
                    args[0].getInt() ) );
                break;

            default:
                return super.dispatchFunction(checker, name, args);
        }

        return this.result;
    }

    @Override
    public void drawCustom(AdaEGL20 gl, RenderCommand cmd)
    {
        // The target string's hash picks the command, and cmd.extra is the output list. cmd.arg0
        // is either a length or, compared with 1, the scale flag; other targets go to the base
        // class.
        switch (((String)cmd.target).hashCode())
        {
            case -1028901068:
                this.updateEndpoints(gl, cmd.arg0, (ObjectList)cmd.extra);
                break;

            case 1554440868:
                this.updateTransform(gl, cmd.arg0 == 1, (ObjectList)cmd.extra);
                break;

            default:
                super.drawCustom(gl, cmd);
        }

    }
}

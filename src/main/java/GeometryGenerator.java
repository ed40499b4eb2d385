/*
 * Builds Java 3D geometry for simple shapes from sampled parametric formulas: ellipsoids,
 * half-shells, tubes, rings, cones, disks, boxes and tori, plus a single triangle or quad. Each
 * builder fills a Point3f array in the vertex order that a strip, fan or quad array expects.
 * Several builders then turn each point by per-axis angles and add an offset. The result is
 * wrapped in GeometryInfo so NormalGenerator can add normals before a GeometryArray is returned.
 * The point-cloud modes skip normals and attach a colour to each point instead. Overloads only
 * fill in defaults (origin, unit sizes, fixed orientation angles) and delegate to the full
 * versions; no state is shared between calls.
 */
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import javax.media.j3d.Geometry;
import javax.media.j3d.PointArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

public class GeometryGenerator{

// Constant Variables
  protected static final int X_ORIENTATION = 1;
  /**
   * Orientation codes 1, 2 and 4 are distinct powers of two, but every switch matches them one at
   * a time. A combined value such as 3 reaches no case, so the tube, cone and disk builders return
   * null for it.
   */
  protected static final int Y_ORIENTATION = 2;
  protected static final int Z_ORIENTATION = 4;
  /**
   * Modes for the ellipsoid and half-shell builders: CREATE yields a surface with normals, and
   * CREATE_CARCASS an unlit, coloured point cloud. Any other value makes them return null.
   */
  protected static final int CREATE = 1;
  protected static final int CREATE_CARCASS = 2;

// Protected Methods
  
  // Ellipsoid
  protected static Geometry getEllipsoid(int N, 
    float x0, float y0, float z0, 
    float xdim, float ydim, float zdim,
    int mode, Color3f color){
    // N sets both the number of latitude bands and the points per band. N must be at least 2,
    // because the longitude step divides by N−1.
    switch (mode){
      case CREATE: {
        // There are N latitude bands, each one triangle strip of 2N vertices alternating between
        // its upper and lower ring, so 2N² vertices in all.
        int totalN = 2*N*N;
        Point3f[] coords = new Point3f[totalN];
        int[] stripCounts = new int[N];
        for (int i=0; i< stripCounts.length; i++){
          stripCounts[i] = 2*N;
        }
        TriangleStripArray tsa = new TriangleStripArray(totalN, TriangleStripArray.COORDINATES, stripCounts);
        for (int i=0; i<N; i++){
          for (int j=0; j<N; j++){
          // Band i runs from latitude −π/2+πi/N up to −π/2+π(i+1)/N. With N=4, band 0 spans the
          // pole at −π/2 to −π/4 and band 3 ends at π/2, so the bands cover pole to pole.
          double a = -Math.PI/2 + Math.PI/N*(i+1);
          // Longitude steps by 2π/(N−1), so j=N−1 lands a full turn past j=0 and the strip closes
          // on its starting seam. For N=4 the angles are −π/2, π/6, 5π/6 and 3π/2.
          double b = -Math.PI/2 + 2*Math.PI/(N-1)*j;
          float x = xdim*(float)(Math.cos(a)*Math.cos(b)) + x0;
          float y = ydim*(float)(Math.cos(a)*Math.sin(b)) + y0;
          float z = zdim*(float)(Math.sin(a)) + z0;
          // The upper vertex is stored before the lower one. This alternation forms the strip's
          // triangles and fixes their winding, which decides which side NormalGenerator treats as
          // the front.
          coords[2*(i*N + j)+0] = new Point3f(x,y,z);
          a = -Math.PI/2 + Math.PI/N*(i+0);
          b = -Math.PI/2 + 2*Math.PI/(N-1)*j;
          x = xdim*(float)(Math.cos(a)*Math.cos(b)) + x0;
          y = ydim*(float)(Math.cos(a)*Math.sin(b)) + y0;
          z = zdim*(float)(Math.sin(a)) + z0;
          coords[2*(i*N + j)+1] = new Point3f(x,y,z);
          }
        }
        tsa.setCoordinates(0, coords);
        
        // NormalGenerator works on a GeometryInfo rather than on the raw strip array, and the
        // array returned afterwards carries the generated normals.
        GeometryInfo gi = new GeometryInfo(tsa);

        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(gi);
        gi.recomputeIndices();
        return(gi.getGeometryArray());
        }  
      case CREATE_CARCASS: {
        // N×N points with no connectivity, coloured rather than lit, so no normals are generated.
        int totalN = N*N;
        Point3f[] coords = new Point3f[totalN];
        Color3f[] colors = new Color3f[totalN];
        PointArray pA = new PointArray(totalN, 
            PointArray.COORDINATES | PointArray.COLOR_3);
        for (int i=0; i<N; i++){
          for (int j=0; j<N; j++){
          // Unlike CREATE, latitude a sweeps a whole turn in steps of 2π/N instead of −π/2..π/2,
          // so cos(a) turns negative for about half the rows.
          double a = 2*Math.PI/N*i;
          double b = 2*Math.PI/N*j;
          float x = xdim*(float)(Math.cos(a)*Math.cos(b)) + x0;
          float y = ydim*(float)(Math.cos(a)*Math.sin(b)) + y0;
          float z = zdim*(float)(Math.sin(a)) + z0;
          // Every colour slot gets the same Color3f reference that the caller passed in.
          coords[i*N + j] = new Point3f(x,y,z);
          // Colors
          colors[i*N + j] = color;
          }
        }
        // Coordinates and colours are loaded from index 0, and both arrays hold exactly the vertex
        // count declared for pA.
        pA.setCoordinates(0, coords);
        pA.setColors(0, colors);
        return(pA);
        }
    }
    // Reached only when mode is neither CREATE nor CREATE_CARCASS.
    return(null);
    }
  protected static Geometry getEllipsoid(int N, float xdim, float ydim, float zdim,
    int mode, Color3f color){
    return(getEllipsoid(N, 0, 0, 0, xdim, ydim, zdim, mode, color));
  }
  /**
   * Equal semi-axes R give a sphere of radius R centred on the origin.
   */
  protected static Geometry getEllipsoid(int N, float R, int mode, Color3f color){
    return(getEllipsoid(N, 0, 0, 0, R, R, R, mode, color));
  }

  // Bowl
  protected static Geometry getBowl(int N, 
    float x0, float y0, float z0, 
    float xdim, float ydim, float zdim,
    int mode, Point3d rot){
    // rot holds the three turning angles in radians, applied about x, then y, then z, about the
    // shell's own centre before the offset (x0,y0,z0) is added.
    switch (mode){
      case CREATE: {
        // N×N separate quads of four vertices each; neighbouring quads repeat their shared corners
        // rather than indexing them.
        int totalN = 4*N*N;
        Point3f[] coords = new Point3f[totalN];
        QuadArray qa = new QuadArray(totalN, QuadArray.COORDINATES);
        for (int i=0; i<N; i++){
          for (int j=0; j<N; j++){
          double a, b;
          float x,y,z, tx,ty,tz;
          // First
          a = Math.PI/N*i;
          // Elevation a runs from 0 to π in steps of π/N, so z = zdim·sin(a) is never negative and
          // every vertex lies on the z≥0 half before rotation. Because (a,b) and (π−a, b+π) give
          // the same point, that half-shell is swept twice, the second time in reversed vertex
          // order.
          b = 2*Math.PI/N*j;
          tx = xdim*(float)(Math.cos(a)*Math.cos(b));
          ty = ydim*(float)(Math.cos(a)*Math.sin(b));
          tz = zdim*(float)(Math.sin(a));
          coords[4*(i*N + j)+0] = new Point3f(tx,ty,tz);
            // x, y and z are re-read before each axis so that the next rotation starts from the
            // point already turned. For example, with rot.z=π/2 the point (1,0,0) becomes (0,1,0).
            x = coords[4*(i*N + j)+0].x;
            y = coords[4*(i*N + j)+0].y;
            z = coords[4*(i*N + j)+0].z;
            // Both new values use the locals read just above, so storing y first does not disturb
            // the z formula.
            coords[4*(i*N + j)+0].setY((float)(y*Math.cos(rot.x) + z*Math.sin(rot.x)));
            coords[4*(i*N + j)+0].setZ((float)(z*Math.cos(rot.x) - y*Math.sin(rot.x)));
            x = coords[4*(i*N + j)+0].x;
            y = coords[4*(i*N + j)+0].y;
            z = coords[4*(i*N + j)+0].z;
            coords[4*(i*N + j)+0].setX((float)(x*Math.cos(rot.y) + z*Math.sin(rot.y)));
            coords[4*(i*N + j)+0].setZ((float)(z*Math.cos(rot.y) - x*Math.sin(rot.y)));
            x = coords[4*(i*N + j)+0].x;
            y = coords[4*(i*N + j)+0].y;
            z = coords[4*(i*N + j)+0].z;
            coords[4*(i*N + j)+0].setX((float)(x*Math.cos(rot.z) - y*Math.sin(rot.z)));
            coords[4*(i*N + j)+0].setY((float)(y*Math.cos(rot.z) + x*Math.sin(rot.z)));
          // Translation comes after all three rotations, so the shell turns about its own centre,
          // not about (x0,y0,z0).
          coords[4*(i*N + j)+0].setX(coords[4*(i*N + j)+0].x + (x0));
          coords[4*(i*N + j)+0].setY(coords[4*(i*N + j)+0].y + (y0));
          coords[4*(i*N + j)+0].setZ(coords[4*(i*N + j)+0].z + (z0));
          // Second
          a = Math.PI/N*i;
          // The second corner moves one step in azimuth, the third then moves one step in
          // elevation, and the fourth steps back in azimuth. This gives corners (i,j), (i,j+1),
          // (i+1,j+1), (i+1,j) in order around the quad.
          b = 2*Math.PI/N*(j+1);
          tx = xdim*(float)(Math.cos(a)*Math.cos(b));
          ty = ydim*(float)(Math.cos(a)*Math.sin(b));
          tz = zdim*(float)(Math.sin(a));
          coords[4*(i*N + j)+1] = new Point3f(tx,ty,tz);
            x = coords[4*(i*N + j)+1].x;
            y = coords[4*(i*N + j)+1].y;
            z = coords[4*(i*N + j)+1].z;
            coords[4*(i*N + j)+1].setY((float)(y*Math.cos(rot.x) + z*Math.sin(rot.x)));
            coords[4*(i*N + j)+1].setZ((float)(z*Math.cos(rot.x) - y*Math.sin(rot.x)));
            x = coords[4*(i*N + j)+1].x;
            y = coords[4*(i*N + j)+1].y;
            z = coords[4*(i*N + j)+1].z;
            coords[4*(i*N + j)+1].setX((float)(x*Math.cos(rot.y) + z*Math.sin(rot.y)));
            coords[4*(i*N + j)+1].setZ((float)(z*Math.cos(rot.y) - x*Math.sin(rot.y)));
            x = coords[4*(i*N + j)+1].x;
            y = coords[4*(i*N + j)+1].y;
            z = coords[4*(i*N + j)+1].z;
            coords[4*(i*N + j)+1].setX((float)(x*Math.cos(rot.z) - y*Math.sin(rot.z)));
            coords[4*(i*N + j)+1].setY((float)(y*Math.cos(rot.z) + x*Math.sin(rot.z)));
          coords[4*(i*N + j)+1].setX(coords[4*(i*N + j)+1].x + (x0));
          coords[4*(i*N + j)+1].setY(coords[4*(i*N + j)+1].y + (y0));
          coords[4*(i*N + j)+1].setZ(coords[4*(i*N + j)+1].z + (z0));
          // Third
          a = Math.PI/N*(i+1);
          b = 2*Math.PI/N*(j+1);
          tx = xdim*(float)(Math.cos(a)*Math.cos(b));
          ty = ydim*(float)(Math.cos(a)*Math.sin(b));
          tz = zdim*(float)(Math.sin(a));
          coords[4*(i*N + j)+2] = new Point3f(tx,ty,tz);
            x = coords[4*(i*N + j)+2].x;
            y = coords[4*(i*N + j)+2].y;
            z = coords[4*(i*N + j)+2].z;
            coords[4*(i*N + j)+2].setY((float)(y*Math.cos(rot.x) + z*Math.sin(rot.x)));
            coords[4*(i*N + j)+2].setZ((float)(z*Math.cos(rot.x) - y*Math.sin(rot.x)));
            x = coords[4*(i*N + j)+2].x;
            y = coords[4*(i*N + j)+2].y;
            z = coords[4*(i*N + j)+2].z;
            coords[4*(i*N + j)+2].setX((float)(x*Math.cos(rot.y) + z*Math.sin(rot.y)));
            coords[4*(i*N + j)+2].setZ((float)(z*Math.cos(rot.y) - x*Math.sin(rot.y)));
            x = coords[4*(i*N + j)+2].x;
            y = coords[4*(i*N + j)+2].y;
            z = coords[4*(i*N + j)+2].z;
            coords[4*(i*N + j)+2].setX((float)(x*Math.cos(rot.z) - y*Math.sin(rot.z)));
            coords[4*(i*N + j)+2].setY((float)(y*Math.cos(rot.z) + x*Math.sin(rot.z)));
          coords[4*(i*N + j)+2].setX(coords[4*(i*N + j)+2].x + (x0));
          coords[4*(i*N + j)+2].setY(coords[4*(i*N + j)+2].y + (y0));
          coords[4*(i*N + j)+2].setZ(coords[4*(i*N + j)+2].z + (z0));
          // Fourth
          a = Math.PI/N*(i+1);
          b = 2*Math.PI/N*j;
          tx = xdim*(float)(Math.cos(a)*Math.cos(b));
          ty = ydim*(float)(Math.cos(a)*Math.sin(b));
          tz = zdim*(float)(Math.sin(a));
          coords[4*(i*N + j)+3] = new Point3f(tx,ty,tz);
            x = coords[4*(i*N + j)+3].x;
            y = coords[4*(i*N + j)+3].y;
            z = coords[4*(i*N + j)+3].z;
            coords[4*(i*N + j)+3].setY((float)(y*Math.cos(rot.x) + z*Math.sin(rot.x)));
            coords[4*(i*N + j)+3].setZ((float)(z*Math.cos(rot.x) - y*Math.sin(rot.x)));
            x = coords[4*(i*N + j)+3].x;
            y = coords[4*(i*N + j)+3].y;
            z = coords[4*(i*N + j)+3].z;
            coords[4*(i*N + j)+3].setX((float)(x*Math.cos(rot.y) + z*Math.sin(rot.y)));
            coords[4*(i*N + j)+3].setZ((float)(z*Math.cos(rot.y) - x*Math.sin(rot.y)));
            x = coords[4*(i*N + j)+3].x;
            y = coords[4*(i*N + j)+3].y;
            z = coords[4*(i*N + j)+3].z;
            coords[4*(i*N + j)+3].setX((float)(x*Math.cos(rot.z) - y*Math.sin(rot.z)));
            coords[4*(i*N + j)+3].setY((float)(y*Math.cos(rot.z) + x*Math.sin(rot.z)));
          coords[4*(i*N + j)+3].setX(coords[4*(i*N + j)+3].x + (x0));
          coords[4*(i*N + j)+3].setY(coords[4*(i*N + j)+3].y + (y0));
          coords[4*(i*N + j)+3].setZ(coords[4*(i*N + j)+3].z + (z0));
          }
        }
        qa.setCoordinates(0, coords);
        
        GeometryInfo gi = new GeometryInfo(qa);

        NormalGenerator ng = new NormalGenerator();
        ng.generateNormals(gi);
        gi.recomputeIndices();
        return(gi.getGeometryArray());
        }  
      case CREATE_CARCASS: {
        // Point cloud on the grid used for each quad's first corner, with the same rotation and
        // offset. The colour is fixed to green, since this method has no colour parameter.
        int totalN = N*N;
        Point3f[] coords = new Point3f[totalN];
        Color3f[] colors = new Color3f[totalN];
        PointArray pA = new PointArray(totalN, 
            PointArray.COORDINATES | PointArray.COLOR_3);
        for (int i=0; i<N; i++){
          for (int j=0; j<N; j++){
          double a = Math.PI/N*i;
          double b = 2*Math.PI/N*j;
          float x,y,z, tx,ty,tz;
          tx = xdim*(float)(Math.cos(a)*Math.cos(b));
          ty = ydim*(float)(Math.cos(a)*Math.sin(b));
          tz = zdim*(float)(Math.sin(a));
          coords[i*N + j] = new Point3f(tx,ty,tz);
            x = coords[i*N + j].x;
            y = coords[i*N + j].y;
            z = coords[i*N + j].z;
            coords[i*N + j].setY((float)(y*Math.cos(rot.x) + z*Math.sin(rot.x)));
            coords[i*N + j].setZ((float)(z*Math.cos(rot.x) - y*Math.sin(rot.x)));
            x = coords[i*N + j].x;
            y = coords[i*N + j].y;
            z = coords[i*N + j].z;
            coords[i*N + j].setX((float)(x*Math.cos(rot.y) + z*Math.sin(rot.y)));
            coords[i*N + j].setZ((float)(z*Math.cos(rot.y) - x*Math.sin(rot.y)));
            x = coords[i*N + j].x;
            y = coords[i*N + j].y;
            z = coords[i*N + j].z;
            coords[i*N + j].setX((float)(x*Math.cos(rot.z) - y*Math.sin(rot.z)));
            coords[i*N + j].setY((float)(y*Math.cos(rot.z) + x*Math.sin(rot.z)));
          coords[i*N + j].setX(coords[i*N + j].x + (x0));
          coords[i*N + j].setY(coords[i*N + j].y + (y0));
          coords[i*N + j].setZ(coords[i*N + j].z + (z0));
          // Colors
          colors[i*N + j] = new Color3f(0,1,0);
          }
        }
        pA.setCoordinates(0, coords);
        pA.setColors(0, colors);
        return(pA);
        }
    }
    // Reached only for a mode other than CREATE or CREATE_CARCASS.
    return(null);
    }

  // Tube
  protected static Geometry getTube(int N, 
    float x0, float y0, float z0, 
    float r1, float r2, float r3, float r4, float l,
    Point3d rot){
    // Two strips of 2N vertices each. The first alternates front and back ring points, and the
    // second lists the same pairs back-then-front, so it has the opposite winding and the wall
    // gets faces on both sides.
    int totalN = 4*N;
    Point3f[] coords = new Point3f[totalN];
    int[] stripCounts = {2*N, 2*N};
    TriangleStripArray tsa = new TriangleStripArray(totalN, TriangleStripArray.COORDINATES, stripCounts);
    for (int n=0; n<N; n++){
      double a;
      float ty,tz,x,y,z;
      // The angle steps by 2π/(N−1), so n=N−1 repeats angle 2π and closes the wall. With N=5 the
      // angles are 0, π/2, π, 3π/2 and 2π, giving four segments. N must be at least 2.
      a = 2*Math.PI/(N-1)*n;
      // Front side
      ty = r1*(float)(Math.cos(a));
      tz = r2*(float)(Math.sin(a));
      // The front ring lies in the x=0 plane, with semi-axis r1 along y and r2 along z.
      Point3f frontPoint = new Point3f(0f,ty,tz);
      // One Point3f object fills a slot in each strip, so every transform applied through
      // coords[2*n] also moves the second strip's copy.
      coords[2*N+2*n+1] = frontPoint; // front point
      coords[2*n] = frontPoint; // front point
      // Front rotation
      x = coords[2*n].x;
      y = coords[2*n].y;
      z = coords[2*n].z;
      // Rotation order is about x by rot.x, then y by rot.y, then z by rot.z, then translation, as
      // in the other builders.
      coords[2*n].setY((float)(y*Math.cos(rot.x) + z*Math.sin(rot.x)));
      coords[2*n].setZ((float)(z*Math.cos(rot.x) - y*Math.sin(rot.x)));
      coords[2*N+2*n+1].setY(coords[2*n].y);
      coords[2*N+2*n+1].setZ(coords[2*n].z);
      x = coords[2*n].x;
      y = coords[2*n].y;
      z = coords[2*n].z;
      coords[2*n].setX((float)(x*Math.cos(rot.y) + z*Math.sin(rot.y)));
      coords[2*n].setZ((float)(z*Math.cos(rot.y) - x*Math.sin(rot.y)));
      coords[2*N+2*n+1].setX(coords[2*n].x);
      coords[2*N+2*n+1].setZ(coords[2*n].z);
      x = coords[2*n].x;
      y = coords[2*n].y;
      z = coords[2*n].z;
      coords[2*n].setX((float)(x*Math.cos(rot.z) - y*Math.sin(rot.z)));
      coords[2*n].setY((float)(y*Math.cos(rot.z) + x*Math.sin(rot.z)));
      coords[2*N+2*n+1].setX(coords[2*n].x);
      coords[2*N+2*n+1].setY(coords[2*n].y);
      // Front translation
      coords[2*n].setX(coords[2*n].x + (x0));
      coords[2*n].setY(coords[2*n].y + (y0));
      coords[2*n].setZ(coords[2*n].z + (z0));
      coords[2*N+2*n+1].setX(coords[2*n].x);
      coords[2*N+2*n+1].setY(coords[2*n].y);
      coords[2*N+2*n+1].setZ(coords[2*n].z);
      // Back side
      ty = r3*(float)(Math.cos(a));
      tz = r4*(float)(Math.sin(a));
      // The back ring sits at x=l with semi-axes r3 and r4; when l is 0 both rings share one
      // plane.
      Point3f endPoint = new Point3f(l,ty,tz);
      // The back point comes second in the first strip's pair and first in the second strip's
      // pair; both slots again share one object.
      coords[2*N+2*n] = endPoint; // end point
      coords[2*n+1] = endPoint; // end point
      // Back rotation
      x = coords[2*n+1].x;
      y = coords[2*n+1].y;
      z = coords[2*n+1].z;
      coords[2*n+1].setY((float)(y*Math.cos(rot.x) + z*Math.sin(rot.x)));
      coords[2*n+1].setZ((float)(z*Math.cos(rot.x) - y*Math.sin(rot.x)));
      coords[2*N+2*n].setY(coords[2*n+1].y);
      coords[2*N+2*n].setZ(coords[2*n+1].z);
      x = coords[2*n+1].x;
      y = coords[2*n+1].y;
      z = coords[2*n+1].z;
      coords[2*n+1].setX((float)(x*Math.cos(rot.y) + z*Math.sin(rot.y)));
      coords[2*n+1].setZ((float)(z*Math.cos(rot.y) - x*Math.sin(rot.y)));
      coords[2*N+2*n].setX(coords[2*n+1].x);
      coords[2*N+2*n].setZ(coords[2*n+1].z);
      x = coords[2*n+1].x;
      y = coords[2*n+1].y;
      z = coords[2*n+1].z;
      coords[2*n+1].setX((float)(x*Math.cos(rot.z) - y*Math.sin(rot.z)));
      coords[2*n+1].setY((float)(y*Math.cos(rot.z) + x*Math.sin(rot.z)));
      coords[2*N+2*n].setX(coords[2*n+1].x);
      coords[2*N+2*n].setY(coords[2*n+1].y);
      // Back translation
      coords[2*n+1].setX(coords[2*n+1].x + (x0));
      coords[2*n+1].setY(coords[2*n+1].y + (y0));
      coords[2*n+1].setZ(coords[2*n+1].z + (z0));
      coords[2*N+2*n].setX(coords[2*n+1].x);
      coords[2*N+2*n].setY(coords[2*n+1].y);
      coords[2*N+2*n].setZ(coords[2*n+1].z);
    }
    tsa.setCoordinates(0, coords);
    GeometryInfo gi = new GeometryInfo(tsa);
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);
    gi.recomputeIndices();
    return(gi.getGeometryArray());
  }
  protected static Geometry getTube(int N, 
    float x0, float y0, float z0, 
    float r1, float r2, float r3, float r4, float l,
    int orientation){
    // X_ORIENTATION leaves the axis on +x. Y_ORIENTATION turns π/2 about z, taking (l,0,0) to
    // (0,l,0). Z_ORIENTATION turns π/2 about y, where x'=z and z'=−x, so (l,0,0) ends at (0,0,−l)
    // and the tube extends toward −z.
    switch (orientation){
      case X_ORIENTATION: 
        return(getTube(N, x0,y0,z0, r1,r2,r3,r4, l, new Point3d()));
      case Y_ORIENTATION:
        return(getTube(N, x0,y0,z0, r1,r2,r3,r4, l, 
          new Point3d(0,0,Math.PI/2)));
      case Z_ORIENTATION:
        return(getTube(N, x0,y0,z0, r1,r2,r3,r4, l, 
          new Point3d(0,Math.PI/2,0)));
    }
    // Reached for any orientation value other than the three single codes.
    return(null);
  }
  protected static Geometry getTube(int N, int orientation){
    // Unit tube: radius 1 at both ends and length 1, starting at the origin.
    return(getTube(N, 0,0,0, 1,1,1,1, 1, orientation));
  }

  // Ring
  protected static Geometry getRing(int N, 
    float x0, float y0, float z0, 
    float r1, float r2,
    int orientation){
    // Zero length puts both rings in one plane, so the wall becomes a flat annulus between radius
    // r1 and radius r2. Each ring is circular because its two semi-axes are equal.
    return(getTube(N, x0,y0,z0, r1,r1,r2,r2, 0, orientation));
  }

  // Cone
  protected static Geometry getCone(int N, 
    float x0, float y0, float z0, 
    float r1, float r2, float l,
    Point3d rot){
    // Two triangle fans of N+1 vertices: the apex followed by the N rim points, once in forward
    // order and once reversed, so both sides of the surface get faces.
    int totalN = 2*(N+1);
    Point3f[] coords = new Point3f[totalN];
    int[] stripCounts = {N+1, N+1};
    TriangleFanArray tfa = new TriangleFanArray(totalN, TriangleFanArray.COORDINATES, stripCounts);
    // The apex is placed directly at the offset. It needs no rotation, because before translation
    // it is the origin, which every rotation leaves fixed.
    coords[0] = new Point3f(x0,y0,z0); // front point
    coords[N+1] = new Point3f(x0,y0,z0); // front point
    for (int n=0; n<N; n++){
      double a;
      float ty,tz,x,y,z;
      // Same 2π/(N−1) step as the tube, so the last rim point repeats the first and N must be at
      // least 2.
      a = 2*Math.PI/(N-1)*n;
      // Front side
      ty = r1*(float)(Math.cos(a));
      tz = r2*(float)(Math.sin(a));
      // The rim lies in the x=l plane, with semi-axis r1 along y and r2 along z.
      Point3f frontPoint = new Point3f(l,ty,tz);
      // The second fan stores rim point n at 2N−n+1: n=0 goes to the last slot, 2N+1, and n=N−1
      // goes to N+2, which reverses the order. Each such slot shares its Point3f object with
      // coords[n+1].
      coords[2*N-n+1] = frontPoint; // front point
      coords[n+1] = frontPoint; // front point
      // Front rotation
      x = coords[n+1].x;
      y = coords[n+1].y;
      z = coords[n+1].z;
      coords[n+1].setY((float)(y*Math.cos(rot.x) + z*Math.sin(rot.x)));
      coords[n+1].setZ((float)(z*Math.cos(rot.x) - y*Math.sin(rot.x)));
      coords[2*N-n+1].setY(coords[n+1].y);
      coords[2*N-n+1].setZ(coords[n+1].z);
      x = coords[n+1].x;
      y = coords[n+1].y;
      z = coords[n+1].z;
      coords[n+1].setX((float)(x*Math.cos(rot.y) + z*Math.sin(rot.y)));
      coords[n+1].setZ((float)(z*Math.cos(rot.y) - x*Math.sin(rot.y)));
      coords[2*N-n+1].setX(coords[n+1].x);
      coords[2*N-n+1].setZ(coords[n+1].z);
      x = coords[n+1].x;
      y = coords[n+1].y;
      z = coords[n+1].z;
      coords[n+1].setX((float)(x*Math.cos(rot.z) - y*Math.sin(rot.z)));
      coords[n+1].setY((float)(y*Math.cos(rot.z) + x*Math.sin(rot.z)));
      coords[2*N-n+1].setX(coords[n+1].x);
      coords[2*N-n+1].setY(coords[n+1].y);
      // Front translation
      coords[n+1].setX(coords[n+1].x + (x0));
      coords[n+1].setY(coords[n+1].y + (y0));
      coords[n+1].setZ(coords[n+1].z + (z0));
      coords[2*N-n+1].setX(coords[n+1].x);
      coords[2*N-n+1].setY(coords[n+1].y);
      coords[2*N-n+1].setZ(coords[n+1].z);
    }
    tfa.setCoordinates(0, coords);
    GeometryInfo gi = new GeometryInfo(tfa);
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);
    gi.recomputeIndices();
    return(gi.getGeometryArray());
  }
  protected static Geometry getCone(int N, 
    float x0, float y0, float z0, 
    float r1, float r2, float l,
    int orientation){
    // Orientation codes map to the same fixed rotations as the tube, so Z_ORIENTATION points the
    // cone toward −z.
    switch (orientation){
      case X_ORIENTATION: 
        return(getCone(N, x0,y0,z0, r1,r2,l,new Point3d()));
      case Y_ORIENTATION: 
        return(getCone(N, x0,y0,z0, r1,r2,l,new Point3d(0,0,Math.PI/2)));
      case Z_ORIENTATION: 
        return(getCone(N, x0,y0,z0, r1,r2,l,new Point3d(0,Math.PI/2,0)));
    }
    return(null);
  }
  protected static Geometry getCone(int N, int orientation){
    // Unit cone: apex at the origin, rim radius 1, length 1.
    return(getCone(N, 0,0,0, 1,1,1, orientation));
  }

  // Disk
  protected static Geometry getDisk(int N, 
    float x0, float y0, float z0, 
    float r1, float r2,
    int orientation){
    // Length 0 puts the rim in the apex's plane, giving a flat elliptical disk fanned from its
    // centre.
    return(getCone(N, x0,y0,z0, r1,r2,0,orientation));
  }
  protected static Geometry getDisk(int N, int orientation){
    return(getCone(N, 0,0,0, 1,1,0,orientation));
  }

  // Box
  protected static Geometry getBox(float x0, float y0, float z0, 
    float xdim, float ydim, float zdim, 
    Point3d rot){
    // Six faces stored as separate quads of four corners each.
    QuadArray qa = new QuadArray(24, QuadArray.COORDINATES);
    Point3f[] coords = new Point3f[24];
    // Each entry is plus or minus half a dimension (xdim/2−xdim equals −xdim/2), so the corners
    // are centred on the origin. The blocks of four are, in order, the faces at z+, z−, x+, x−, y+
    // and y−.
    float[] coord = {
       xdim/2,        ydim/2-ydim,  zdim/2,
       xdim/2,        ydim/2,       zdim/2,
       xdim/2-xdim,  ydim/2,        zdim/2,
       xdim/2-xdim,  ydim/2-ydim,  zdim/2,
       xdim/2-xdim,  ydim/2-ydim,  zdim/2-zdim,
       xdim/2-xdim,  ydim/2,        zdim/2-zdim,
       xdim/2,        ydim/2,        zdim/2-zdim,
       xdim/2,        ydim/2-ydim,  zdim/2-zdim,
       xdim/2,        ydim/2-ydim,  zdim/2-zdim,
       xdim/2,        ydim/2,        zdim/2-zdim,
       xdim/2,        ydim/2,        zdim/2,
       xdim/2,        ydim/2-ydim,  zdim/2,
       xdim/2-xdim,  ydim/2-ydim,  zdim/2,
       xdim/2-xdim,  ydim/2,        zdim/2,
       xdim/2-xdim,  ydim/2,        zdim/2-zdim,
       xdim/2-xdim,  ydim/2-ydim,  zdim/2-zdim,
       xdim/2,        ydim/2,        zdim/2,
       xdim/2,        ydim/2,        zdim/2-zdim,
       xdim/2-xdim,  ydim/2,        zdim/2-zdim,
       xdim/2-xdim,  ydim/2,        zdim/2,
       xdim/2-xdim,  ydim/2-ydim,  zdim/2,
       xdim/2-xdim,  ydim/2-ydim,  zdim/2-zdim,
       xdim/2,        ydim/2-ydim,  zdim/2-zdim,
       xdim/2,        ydim/2-ydim,  zdim/2};
    for (int i=0; i<coords.length; i++){
      coords[i] = new Point3f();
      coords[i].setX(coord[3*i+0]);
      coords[i].setY(coord[3*i+1]);
      coords[i].setZ(coord[3*i+2]);
      // Rotation
      float x,y,z;
      x = coords[i].x;
      y = coords[i].y;
      z = coords[i].z;
      // Rotation happens while the corners are still centred on the origin, so the box turns about
      // its own centre.
      coords[i].setY((float)(y*Math.cos(rot.x) + z*Math.sin(rot.x)));
      coords[i].setZ((float)(z*Math.cos(rot.x) - y*Math.sin(rot.x)));
      x = coords[i].x;
      y = coords[i].y;
      z = coords[i].z;
      coords[i].setX((float)(x*Math.cos(rot.y) + z*Math.sin(rot.y)));
      coords[i].setZ((float)(z*Math.cos(rot.y) - x*Math.sin(rot.y)));
      x = coords[i].x;
      y = coords[i].y;
      z = coords[i].z;
      coords[i].setX((float)(x*Math.cos(rot.z) - y*Math.sin(rot.z)));
      coords[i].setY((float)(y*Math.cos(rot.z) + x*Math.sin(rot.z)));
      // The offset is (x0−xdim/2, y0−ydim/2, z0−zdim/2), so an unturned box spans x0−xdim to x0 on
      // x, and likewise on y and z. The point (x0,y0,z0) is therefore its largest corner, not its
      // centre.
      coords[i].setX(coords[i].x + (x0-xdim/2));
      coords[i].setY(coords[i].y + (y0-ydim/2));
      coords[i].setZ(coords[i].z + (z0-zdim/2));
    }
    qa.setCoordinates(0, coords);
    GeometryInfo gi = new GeometryInfo(qa);
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);
    gi.recomputeIndices();
    return(gi.getGeometryArray());
  }
  protected static Geometry getBox(float x0, float y0, float z0, 
    float xdim, float ydim, float zdim){
    // Same box with no rotation.
    return(getBox(x0, y0, z0, xdim, ydim, zdim, new Point3d()));
  }
  protected static Geometry getBox(float dim){
    // Passing dim/2 as the corner cancels the −dim/2 offset. With dim=2 the box spans −1 to 1 on
    // each axis, centred on the origin.
    return(getBox(dim/2, dim/2, dim/2, 
      dim, dim, dim, new Point3d()));
  }

  // Tor
  protected static Geometry getTor(int N,
    float x0, float y0, float z0,
    float R, float r1, float r2, int orientation){
    // N strips of 2N vertices. For each tube angle a, strip i pairs ring angle b at step i with
    // the same a at step i+1.
    int totalN = 2*N*N;
    Point3f[] coords = new Point3f[totalN];
    int[] stripCounts = new int[N];
    for (int i=0; i< stripCounts.length; i++){
      stripCounts[i] = 2*N;
    }
    TriangleStripArray tsa = new TriangleStripArray(totalN, 
      TriangleStripArray.COORDINATES, stripCounts);
    // R is the distance from the centre to the tube's centre line, r1 the tube radius within the
    // ring plane, and r2 the tube's extent along the axis. X_ORIENTATION puts the ring in the xy
    // plane around z, Y_ORIENTATION in the yz plane around x, and Z_ORIENTATION in the zx plane
    // around y. Any other value matches no case and leaves every coords entry null.
    switch(orientation){
      case X_ORIENTATION: {
      for (int i=0; i<N; i++){
        for (int j=0; j<N; j++){
        // Both angles step by 2π/(N−1), so N must be at least 2.
        double a = 2*Math.PI/(N-1)*j;
        double b = 2*Math.PI/(N-1)*i;
        float x1,y1,z1;
        x1 = (float)((R+r1*Math.cos(a))*Math.cos(b)) + x0;
        y1 = (float)((R+r1*Math.cos(a))*Math.sin(b)) + y0;
        z1 = r2*(float)(Math.sin(a)) + z0;
        coords[2*(i*N + j)+0] = new Point3f(x1,y1,z1);
        b = 2*Math.PI/(N-1)*(i+1);
        float x2,y2,z2;
        x2 = (float)((R+r1*Math.cos(a))*Math.cos(b)) + x0;
        y2 = (float)((R+r1*Math.cos(a))*Math.sin(b)) + y0;
        z2 = r2*(float)(Math.sin(a)) + z0;
        coords[2*(i*N + j)+1] = new Point3f(x2,y2,z2);
        }
      }
      break;
    }
    case Y_ORIENTATION: {
      for (int i=0; i<N; i++){
        for (int j=0; j<N; j++){
        double a = 2*Math.PI/(N-1)*j;
        double b = 2*Math.PI/(N-1)*i;
        float x1,y1,z1;
        // The formulas match the first case with the axes permuted: r2·sin(a) moves along x, and
        // the ring angle b turns in y and z.
        x1 = r2*(float)(Math.sin(a)) + x0;
        y1 = (float)((R+r1*Math.cos(a))*Math.cos(b)) + y0;
        z1 = (float)((R+r1*Math.cos(a))*Math.sin(b)) + z0;
        coords[2*(i*N + j)+0] = new Point3f(x1,y1,z1);
        b = 2*Math.PI/(N-1)*(i+1);
        float x2,y2,z2;
        x2 = r2*(float)(Math.sin(a)) + x0;
        y2 = (float)((R+r1*Math.cos(a))*Math.cos(b)) + y0;
        z2 = (float)((R+r1*Math.cos(a))*Math.sin(b)) + z0;
        coords[2*(i*N + j)+1] = new Point3f(x2,y2,z2);
        }
      }
      break;
    }
    case Z_ORIENTATION: {
      for (int i=0; i<N; i++){
        for (int j=0; j<N; j++){
        double a = 2*Math.PI/(N-1)*j;
        double b = 2*Math.PI/(N-1)*i;
        float x1,y1,z1;
        // Here sin(b) feeds x and cos(b) feeds z, so b=0 starts the ring on the +z side.
        x1 = (float)((R+r1*Math.cos(a))*Math.sin(b)) + x0;
        y1 = r2*(float)(Math.sin(a)) + y0;
        z1 = (float)((R+r1*Math.cos(a))*Math.cos(b)) + z0;
        coords[2*(i*N + j)+0] = new Point3f(x1,y1,z1);
        b = 2*Math.PI/(N-1)*(i+1);
        float x2,y2,z2;
        x2 = (float)((R+r1*Math.cos(a))*Math.sin(b)) + x0;
        y2 = r2*(float)(Math.sin(a)) + y0;
        z2 = (float)((R+r1*Math.cos(a))*Math.cos(b)) + z0;
        coords[2*(i*N + j)+1] = new Point3f(x2,y2,z2);
        }
      }
      break;
    }
    }
    tsa.setCoordinates(0, coords);
    GeometryInfo gi = new GeometryInfo(tsa);
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);
    gi.recomputeIndices();
    return(gi.getGeometryArray());
  }
  
  // Triangle
  protected static Geometry getTriangle(Point3f p1, Point3f p2, Point3f p3){
    // The side that NormalGenerator treats as the front follows the order p1, p2, p3; swapping any
    // two points flips the normal.
    TriangleArray ta = new TriangleArray(3,TriangleArray.COORDINATES);
    ta.setCoordinate(0, p1);
    ta.setCoordinate(1, p2);
    ta.setCoordinate(2, p3);
    GeometryInfo gi = new GeometryInfo(ta);
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);
    gi.recomputeIndices();
    return(gi.getGeometryArray());
  }
  
  // Quad
  protected static Geometry getQuad(Point3f p1, Point3f p2, 
                                    Point3f p3, Point3f p4){
    // The four points form one quad in the given order, and its normal comes from that winding, so
    // they must run around the edge rather than cross it.
    QuadArray qa = new QuadArray(4,QuadArray.COORDINATES);
    qa.setCoordinate(0, p1);
    qa.setCoordinate(1, p2);
    qa.setCoordinate(2, p3);
    qa.setCoordinate(3, p4);
    GeometryInfo gi = new GeometryInfo(qa);
    NormalGenerator ng = new NormalGenerator();
    ng.generateNormals(gi);
    gi.recomputeIndices();
    return(gi.getGeometryArray());
  }
}

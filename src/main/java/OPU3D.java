/*
 * Builds a green 3D component, created with a null connection string, whose only behaviour of its
 * own is its geometry. createVisual puts a ring and matching cone, disk and rod pieces along the
 * positive and negative X and Y axes into one shape.
 */
import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;

public class OPU3D extends TyphoonComponent3D
{
	public OPU3D()
	{
		super(null);		
	}

	/**
	 * Every piece shares one appearance and one Shape3D, so they are lit and recoloured as a
	 * single object; the 0.05 emissive colour keeps shaded sides from going fully black.
	 */
	protected void createVisual()
	{
		Appearance look = new Appearance();
		look.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		Color3f objColor = new Color3f(0.0f, 0.4f, 0.0f);
		Color3f black = new Color3f(0.05f, 0.05f, 0.05f);
		Color3f white = new Color3f(1.0f, 1.0f, 1.0f);
		look.setMaterial(new Material(objColor, black, objColor, white, 100.0f));
		Shape3D child = new Shape3D(GeometryGenerator.getTor(17, 0.0f, 0.0f, 0.0f, 3.0f, 0.3f, 0.15f, GeometryGenerator.X_ORIENTATION), look);
		// Each arm repeats one pattern on +Y, -Y, +X and -X: a cone at 2.4 with signed length -1.0
		// or 1.0, a disk at 1.4 where the cone ends, then a thin tube from 1.4 to 0.4 capped by a
		// disk at 0.4. The sign flips with the side, so every arm points toward the origin.
		child.addGeometry(GeometryGenerator.getCone(17, 0.0f, 2.4f, 0.0f, 0.45f, 0.15f, -1.0f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(17, 0.0f, 1.4f, 0.0f, 0.45f, 0.15f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getCone(17, 0.0f, -2.4f, 0.0f, 0.45f, 0.15f, 1.0f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(17, 0.0f, -1.4f, 0.0f, 0.45f, 0.15f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getCone(17, 2.4f, 0.0f, 0.0f, 0.45f, 0.15f, -1.0f, GeometryGenerator.X_ORIENTATION));
		child.addGeometry(GeometryGenerator.getDisk(17, 1.4f, 0.0f, 0.0f, 0.45f, 0.15f, GeometryGenerator.X_ORIENTATION));
		child.addGeometry(GeometryGenerator.getCone(17, -2.4f, 0.0f, 0.0f, 0.45f, 0.15f, 1.0f, GeometryGenerator.X_ORIENTATION));		
		child.addGeometry(GeometryGenerator.getDisk(17, -1.4f, 0.0f, 0.0f, 0.45f, 0.15f, GeometryGenerator.X_ORIENTATION));
		child.addGeometry(GeometryGenerator.getTube(17, 0.0f, 1.4f, 0.0f, 0.15f, 0.05f, 0.15f, 0.05f, -1.0f, GeometryGenerator.Y_ORIENTATION));		
		child.addGeometry(GeometryGenerator.getDisk(17, 0.0f, 0.4f, 0.0f, 0.15f, 0.05f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getTube(17, 0.0f, -1.4f, 0.0f, 0.15f, 0.05f, 0.15f, 0.05f, 1.0f, GeometryGenerator.Y_ORIENTATION));		
		child.addGeometry(GeometryGenerator.getDisk(17, 0.0f, -0.4f, 0.0f, 0.15f, 0.05f, GeometryGenerator.Y_ORIENTATION));
		child.addGeometry(GeometryGenerator.getTube(17, 1.4f, 0.0f, 0.0f, 0.15f, 0.05f, 0.15f, 0.05f, -1.0f, GeometryGenerator.X_ORIENTATION));		
		child.addGeometry(GeometryGenerator.getDisk(17, 0.4f, 0.0f, 0.0f, 0.15f, 0.05f, GeometryGenerator.X_ORIENTATION));
		child.addGeometry(GeometryGenerator.getTube(17, -1.4f, 0.0f, 0.0f, 0.15f, 0.05f, 0.15f, 0.05f, 1.0f, GeometryGenerator.X_ORIENTATION));		
		child.addGeometry(GeometryGenerator.getDisk(17, -0.4f, 0.0f, 0.0f, 0.15f, 0.05f, GeometryGenerator.X_ORIENTATION));
		// Appearance write access lets the look be replaced after the shape is live, alongside the
		// transparency write flag on the appearance.
		child.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		this.addChild(child);		
	}

}

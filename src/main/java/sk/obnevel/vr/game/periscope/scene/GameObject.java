package sk.obnevel.vr.game.periscope.scene;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.List;

import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.rozhranie.Headset;
import sk.obnevel.vr.game.periscope.scenarios.Route;
import sk.obnevel.vr.game.periscope.scene.util.BoundingBox;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;
import sk.obnevel.vr.game.periscope.scene.util.Vector3D;

/**
 * Base for moving scene objects: position, heading, bounding box in the uniform grid and model
 * matrices for the object and its water.
 */
public class GameObject {
	
	public float velocity; // rychlost objektu
	public BoundingBox _box;
	public Vector3D position;  // pozicia objektu
	public float uholOkoloY; // otacanie elementu okolo jeho osi Y
	public ModelData model;
	/**
	 * Reused by getPotentialColliders; the returned list is overwritten on the next call and must
	 * not be kept.
	 */
	private List<GameObject> foundGameObj = new ArrayList<GameObject>();
	/**
	 * Four grid cell indices, -1 meaning unused.
	 */
	public int[] cellIdsIn = new int[] {-1, -1, -1, -1};
	public Route.Target goToTarget;
	
	// ---------------------------------------------------------------------
	// Matice pouzite na posunutie vody modelov pri vykresleni
	// ---------------------------------------------------------------------
	protected float waterScaleY = 1f;
	protected float waterScaleZ = 1f;
	protected float waterScaleX = 1f;
	protected float waterYoffset = 0f;
	protected final float[] waterAziModelMatrix = new float[16];


	// Azimutalna modelova matica objektu
	private final float[] azim_modelMatrix = new float[16];

	/**
	 * Vessels get no bounding box here; the update, collision and water-render methods below
	 * dereference _box, so a Vessel has to set one before they are called.
	 */
	protected GameObject(ModelData _model)  {
        model = _model;
        if (this instanceof Vessel) {
        	_box = null;
        } else {
        	_box = new BoundingBox(this);
        }
        position = new Vector3D(0.0f, 0.0f, 0.0f);
    }
	
   /**
    * Ziska zoznam objektov, ktore mriezka vrati ako potencialne kolizie s tymto objektom.
    */
    public List<GameObject> getPotentialColliders(UniformGrid grid) {
    	
    	// Requires a non-null _box.
    	List<BoundingBox> collisions = grid.getPotentialColliders(_box);
    	foundGameObj.clear();
    	int collSize = collisions.size();
    	
    	for (int i = 0; i < collSize; i++) {
    		BoundingBox temp = collisions.get(i);
    		foundGameObj.add(temp.gameObj);
		}
    	
    	return foundGameObj;
    }
	
	/**
	 * Vrati true ak je bounding volume tohoto objektu v kolizii s bounding volume objektu zadaneho v parametri.
	 * @param otherElement
	 */
    public boolean inCollision(GameObject otherElement) {
    	return _box.bBoxOverlap(otherElement._box);
    }

	/**
	 * Podobna funkcia ako getPotentialColliders ale vrati true ak zadany objekt <br />
	 * je medzi potencialnymi koliziami tohto objektu, inak vrati false
	 * @param element
	 */
    public boolean inSameCell(GameObject element, UniformGrid grid) {
    	
    	// Same grid query as getPotentialColliders but without filling the shared list.
    	List<BoundingBox> collisions = grid.getPotentialColliders(_box);
    	int collSize = collisions.size();
    	
    	for (int i = 0; i < collSize; i++) {
    		BoundingBox temp = collisions.get(i);
    		if (temp.gameObj == element) {
    			return true;
    		}
		}
    	
    	return false;
	}

	/**
	 * Aktualizacia objektu, updatuje rotaciu a polohu objektu, BoundingBox, <br />
	 * updatuje pomocne matice pre renderovanie vody objektu
	 * @param elapsedMS cas ktory ubehol od posledneho updatu v milisekundach
	 * @param scene_aziY uhol natocenia periskopu v osi Y
	 * @param scene_polarZ uhol natocenia periskopu v osi Z
	 */
	public void update(long elapsedMS, float scene_aziY, float scene_polarZ, UniformGrid grid) {
        // Order matters: camera azimuth rotation, then world translation, then the object's own
        // heading; changing it would spin the object around the wrong pivot.
        loadIdentity();
        rotateY(Headset.radToDeg(scene_aziY));
        move(position);
        rotateY(Headset.radToDeg(uholOkoloY));

        // Updatne bounding box podla otocenia objektu alebo zmeny polohy
        _box.update(elapsedMS);
        grid.insertObject(_box);

        // Water gets its extra offset and scale after the shared transforms, so they apply in
        // object-local space.
        if (_box._voda != null) {
        	// PRIDANIE VODY
    		Matrix.translateM(waterAziModelMatrix, 0, 0f, waterYoffset, 0f);
        	Matrix.scaleM(waterAziModelMatrix, 0, waterScaleX, waterScaleY, waterScaleZ);
        }
    } 
	
	/**
	 * Vykresli objekt
	 * @param pM projekcna matica pozorovatela
	 * @param vM view matica pozorvatela
	 */
	public void renderObject(float[] pM, float[] vM) {
			
		// Combines the per-object matrix with the scene-wide polar matrix of the periscope.
		model.setTransform(azim_modelMatrix, Scene.getInstance()._scenePolarMatrix, pM, vM, true);
		model.draw();
	}
	
	/**
	 * Vykresli vodu objektu
	 * @param pM projekcna matica pozorovatela
	 * @param vM view matica pozorvatela
	 */
	public void renderWater(float[] pM, float[] vM) {

		_box._voda.setTransform(waterAziModelMatrix, Scene.getInstance()._scenePolarMatrix, pM, vM, false);
		
		// Nastavi cislo delta v shaderoch pre animovanie vody
		GLES20.glUniform1f(_box._uDeltaLocation, _box._delta);
        //Water pridanie
        _box._voda.draw();
	}

	
	/**
	 * No-op hook; subclasses that own water override it.
	 */
	public void addWater(ModelData water) {}
	
	/**
	 * Nastavi modelovu maticu na jednotkovu maticu
	 */
	protected void loadIdentity() {
		// azim => modelova matica pohybu objektu
		Matrix.setIdentityM(azim_modelMatrix, 0);
		
		// Water matrix is maintained only when a water model exists; every transform helper checks
		// this in the same way.
		if (_box != null && _box._voda != null) {
			Matrix.setIdentityM(waterAziModelMatrix, 0);
		}
	}
	
	protected void move(Vector3D v) {
		// azim => modelova matica pohybu objektu
		Matrix.translateM(azim_modelMatrix, 0, v.x, v.y, v.z);

		if (_box != null && _box._voda != null) {
			Matrix.translateM(waterAziModelMatrix, 0, v.x, v.y, v.z);
		}
	}
	
	protected void rotateX(float degree) {
		// azim => modelova matica pohybu objektu
		Matrix.rotateM(azim_modelMatrix, 0, degree, 1f, 0f, 0f);
		
		if (_box != null && _box._voda != null) {
			Matrix.rotateM(waterAziModelMatrix, 0, degree, 1f, 0f, 0f);
		}
	}
	
	protected void rotateY(float degree) {
		// azim => modelova matica pohybu objektu
		Matrix.rotateM(azim_modelMatrix, 0, degree, 0f, 1f, 0f);

		if (_box != null && _box._voda != null) {
			Matrix.rotateM(waterAziModelMatrix, 0, degree, 0f, 1f, 0f);
		}
	}
	
	/**
	 * Unlike the other rotations this one never touches the water matrix, so water does not roll
	 * with the object.
	 */
	protected void rotateZ(float degree) {
		// azim => modelova matica pohybu objektu
		Matrix.rotateM(azim_modelMatrix, 0, degree, 0f, 0f, 1f);
	}

}

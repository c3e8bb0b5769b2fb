/*
 * Keeps a rectangular footprint of a game object's model on the horizontal X–Z plane and tests it
 * against other footprints. The constructors take four local corners from the model's X and Z
 * extents, optionally shrunk, and update rotates them by the object's uholOkoloY angle and offsets
 * them by its position into the world corners vrcholA to vrcholD, while also advancing a wrapping
 * _delta counter. otoceneOkoloZ shifts those world corners along edge AB from the model's X–Y
 * extents, an angle and the object's height, and bBoxOverlap runs a separating-axis test on two
 * boxes' world corners. Because update rewrites every world corner from the local ones, any shift
 * lasts only until the next update, and both boxes need an update before an overlap test, since
 * world corners start at zero.
 */
package sk.obnevel.vr.game.periscope.scene.util;

import android.opengl.GLES20;

import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.scene.GameObject;

public class BoundingBox {
	/**
	 * Location of the uniform named delta in the water program, looked up by setWater; GLES20
	 * gives -1 when the program has no such uniform.
	 */
	public int _uDeltaLocation;
	public ModelData _voda;
	/**
	 * Wrapping counter advanced by update.
	 */
	public float _delta = 0;
	private int  _program;
	/**
	 * Scratch vector for B minus A, reused by otoceneOkoloZ so no array is allocated per call.
	 */
	private float edgeAB[] = new float[2];
	public GameObject gameObj;
	/**
	 * Local corners as {x, z} relative to the object's origin; A–B runs toward larger X and A–D
	 * toward smaller Z, so A, B, C, D go around the rectangle in order.
	 */
	private float[] _A = new float[2];
	private float[] _B = new float[2];
	private float[] _C = new float[2];
	private float[] _D = new float[2];
	/**
	 * World corners as {x, z}, written by update and then moved in place by otoceneOkoloZ.
	 */
	public float[] vrcholA = new float[2];
	public float[] vrcholB = new float[2];
	public float[] vrcholC = new float[2];
	public float[] vrcholD = new float[2];
	
	/**
	 * Uses the model's full X and Z extents as local corners.
	 */
	public BoundingBox(GameObject go){
		this.gameObj = go;
		_A[0] = this.gameObj.model.min_X;
		_A[1] = this.gameObj.model.max_Z;
		_B[0] = this.gameObj.model.max_X;
		_B[1] = this.gameObj.model.max_Z;
		_C[0] = this.gameObj.model.max_X;
		_C[1] = this.gameObj.model.min_Z;
		_D[0] = this.gameObj.model.min_X;
		_D[1] = this.gameObj.model.min_Z;
	}
	
	/**
	 * Shrinks the footprint inward on each side by x_Percent of the width and z_Percent of the
	 * depth. Example: width 10 and 20% gives 2 per side, so 6 remains. Above 50% the corners cross
	 * and the box turns inside out.
	 */
	public BoundingBox(GameObject go, int x_Percent, int z_Percent){
		this.gameObj = go;
		// (max - min) * percent is already a float before dividing by 100f, so there is no integer
		// truncation; a negative percent enlarges the box.
		float posunX = (this.gameObj.model.max_X - this.gameObj.model.min_X) * x_Percent/100f;
		float posunZ = (this.gameObj.model.max_Z - this.gameObj.model.min_Z) * z_Percent/100f;
		_A[0] = this.gameObj.model.min_X + posunX;
		_A[1] = this.gameObj.model.max_Z - posunZ;
		_B[0] = this.gameObj.model.max_X - posunX;
		_B[1] = this.gameObj.model.max_Z - posunZ;
		_C[0] = this.gameObj.model.max_X - posunX;
		_C[1] = this.gameObj.model.min_Z + posunZ;
		_D[0] = this.gameObj.model.min_X + posunX;
		_D[1] = this.gameObj.model.min_Z + posunZ;
	}
	
	public void setWater(ModelData voda){
		_voda = voda;
		// Needs a current GL context on the calling thread; it only looks up the location, leaves
		// program 0 bound and uploads nothing.
		_program = voda.getProgram();
		GLES20.glUseProgram(_program);
        // Delta Binding
        _uDeltaLocation = GLES20.glGetUniformLocation(_program, "delta");
        GLES20.glUseProgram(0);
	}

	/**
	 * Returns true when the highest point of the model's X–Y extents rotated by uhol, position.y
	 * plus x*sin + y*cos, lies below zero; at uhol = π/2 that height is position.y + max_X. A and
	 * D always move together, as do B and C, both along AB, so the footprint stays a rectangle.
	 * Call it after update, since it shifts the current corners instead of recomputing them.
	 */
	public boolean otoceneOkoloZ(float uhol) {
		float cos = (float)Math.cos(uhol);
		float sin = (float)Math.sin(uhol);
		edgeAB[0] = vrcholB[0] - vrcholA[0];
		edgeAB[1] = vrcholB[1] - vrcholA[1];
		float edge_len = (float)Math.sqrt(edgeAB[0]*edgeAB[0] + edgeAB[1]*edgeAB[1]);
		// Guards keep the later divisions finite; a degenerate edge or a cos of exactly 0 would
		// give infinite or NaN corners.
		if(edge_len == 0)
    		edge_len = 0.0000001f;
		
		if(cos == 0)
    		cos = 0.0000001f;
		
		// A proc of the form 0.5 - k/len puts the moved corner k away from the midpoint of AB:
		// with edge length 10, max_X 2 and cos 0.5, proc = 0.5 - 2/5 = 0.1, so A and B each move 1
		// unit inward and the edge becomes 8 = 2*max_X/cos.
		if (uhol < 0){
			// Near or past a quarter turn the edge spans min_Y to max_Y from the midpoint, and the
			// method returns at once, true when position.y - min_X is below zero.
			if (cos < 0.01){
	    		float proc = gameObj.model.min_Y/edge_len + 0.5f;
	    		vrcholA[0] += edgeAB[0]*proc;
	    		vrcholA[1] += edgeAB[1]*proc;
	    		vrcholD[0] += edgeAB[0]*proc;
	    		vrcholD[1] += edgeAB[1]*proc;
	    		proc = 0.5f - (gameObj.model.max_Y/edge_len);
	    		vrcholB[0] -= edgeAB[0]*proc;
	    		vrcholB[1] -= edgeAB[1]*proc;
	    		vrcholC[0] -= edgeAB[0]*proc;
	    		vrcholC[1] -= edgeAB[1]*proc;
	    		return (gameObj.model.min_X > gameObj.position.y);
	    	} else if (sin > -0.01){
	    		return (gameObj.model.max_Y*(-1) > gameObj.position.y);
	    	} else if ((sin/cos) < (gameObj.model.min_Y/gameObj.model.max_X) ){
	    		float proc = 0.5f - (gameObj.model.min_Y/(sin*edge_len));
	    		vrcholA[0] += edgeAB[0]*proc;
	    		vrcholA[1] += edgeAB[1]*proc;
	    		vrcholD[0] += edgeAB[0]*proc;
	    		vrcholD[1] += edgeAB[1]*proc;
	    		if ( ((-sin)/cos) > (gameObj.model.max_Y/gameObj.model.max_X)){
	    			proc = gameObj.model.max_Y/(sin*edge_len) + 0.5f;
	    		} else {
	    			proc = 0.5f - (gameObj.model.max_X/(cos*edge_len));
	    		}
	    		vrcholB[0] -= edgeAB[0]*proc;
	    		vrcholB[1] -= edgeAB[1]*proc;
	    		vrcholC[0] -= edgeAB[0]*proc;
	    		vrcholC[1] -= edgeAB[1]*proc;
	    	} else {
	    		float proc = 0.5f - (gameObj.model.max_X/(cos*edge_len));
	    		vrcholA[0] += edgeAB[0]*proc;
	    		vrcholA[1] += edgeAB[1]*proc;
	    		vrcholD[0] += edgeAB[0]*proc;
	    		vrcholD[1] += edgeAB[1]*proc;
	    		vrcholB[0] -= edgeAB[0]*proc;
	    		vrcholB[1] -= edgeAB[1]*proc;
	    		vrcholC[0] -= edgeAB[0]*proc;
	    		vrcholC[1] -= edgeAB[1]*proc;
	    	}
		} else {
			// Mirror for non-negative angles: near a quarter turn A lands max_Y and B min_Y before
			// the midpoint, and the test becomes position.y + max_X < 0.
			if (cos < 0.01){
	    		float proc = 0.5f - (gameObj.model.max_Y/edge_len);
	    		vrcholA[0] += edgeAB[0]*proc;
	    		vrcholA[1] += edgeAB[1]*proc;
	    		vrcholD[0] += edgeAB[0]*proc;
	    		vrcholD[1] += edgeAB[1]*proc;
	    		proc = gameObj.model.min_Y/edge_len + 0.5f;
	    		vrcholB[0] -= edgeAB[0]*proc;
	    		vrcholB[1] -= edgeAB[1]*proc;
	    		vrcholC[0] -= edgeAB[0]*proc;
	    		vrcholC[1] -= edgeAB[1]*proc;
	    		return (gameObj.model.max_X*(-1) > gameObj.position.y);
	    	} else if (sin < 0.01){
	    		return (gameObj.model.max_Y*(-1) > gameObj.position.y);
	    	} else if (sin/cos > (-gameObj.model.min_Y)/gameObj.model.max_X){
	    		float proc;
	    		if (sin/cos > gameObj.model.max_Y/gameObj.model.max_X){
	    			proc = 0.5f - (gameObj.model.max_Y/(sin*edge_len));
	    		} else {
	    			proc = 0.5f - (gameObj.model.max_X/(cos*edge_len));
	    		}
	    		
	    		vrcholA[0] += edgeAB[0]*proc;
	    		vrcholA[1] += edgeAB[1]*proc;
	    		vrcholD[0] += edgeAB[0]*proc;
	    		vrcholD[1] += edgeAB[1]*proc;
	    		proc = gameObj.model.min_Y/(sin*edge_len) + 0.5f;
	    		vrcholB[0] -= edgeAB[0]*proc;
	    		vrcholB[1] -= edgeAB[1]*proc;
	    		vrcholC[0] -= edgeAB[0]*proc;
	    		vrcholC[1] -= edgeAB[1]*proc;
	    	} else {
	    		float proc = 0.5f - (gameObj.model.max_X/(cos*edge_len));
	    		vrcholA[0] += edgeAB[0]*proc;
	    		vrcholA[1] += edgeAB[1]*proc;
	    		vrcholD[0] += edgeAB[0]*proc;
	    		vrcholD[1] += edgeAB[1]*proc;
	    		vrcholB[0] -= edgeAB[0]*proc;
	    		vrcholB[1] -= edgeAB[1]*proc;
	    		vrcholC[0] -= edgeAB[0]*proc;
	    		vrcholC[1] -= edgeAB[1]*proc;
	    	}
		}
		
		// Reached only with cos ≥ 0.01 and |sin| ≥ 0.01. Returns true when the top corner (max_X,
		// max_Y) is below zero; otherwise ends are moved by height*cos/sin divided by edge_len,
		// which turns a height into a fraction of AB through the slope.
		if(uhol>0){
			if( ( -( (gameObj.model.max_X) * (sin) + (gameObj.model.max_Y) * (cos)) ) > gameObj.position.y){
				return true;
			} else if (sin < 0.01f){
				return false;
			} else {
				// Rotated heights x*sin + y*cos of corners (min_X, max_Y) and (max_X, min_Y);
				// their signs and their sums with position.y pick which ends move.
				float prvy = (gameObj.model.min_X)*(sin) + (gameObj.model.max_Y)*(cos);
				float druhy = (gameObj.model.max_X)*(sin) + (gameObj.model.min_Y)*(cos);

				if (prvy < 0) {
					float proc = (gameObj.position.y*(cos/sin)) / edge_len;
					vrcholA[0] -= edgeAB[0]*proc;
		    		vrcholA[1] -= edgeAB[1]*proc;
		        	vrcholD[0] -= edgeAB[0]*proc;
		        	vrcholD[1] -= edgeAB[1]*proc;
				}
				if ((prvy >= 0) &&  ((gameObj.position.y+prvy) < 0)) {
					float proc = ((gameObj.position.y+prvy)*(cos/sin)) / edge_len;
					vrcholA[0] -= edgeAB[0]*proc;
		    		vrcholA[1] -= edgeAB[1]*proc;
		        	vrcholD[0] -= edgeAB[0]*proc;
		        	vrcholD[1] -= edgeAB[1]*proc;
				}


				if (druhy >= 0) {
					if ((gameObj.position.y+druhy) >= 0) {
						float proc = (gameObj.position.y*(cos/sin)) / edge_len;
						vrcholB[0] -= edgeAB[0]*proc;
			    		vrcholB[1] -= edgeAB[1]*proc;
			        	vrcholC[0] -= edgeAB[0]*proc;
			        	vrcholC[1] -= edgeAB[1]*proc;
					}
					if ((druhy+gameObj.position.y) < 0) {
						// Only a positive proc moves B and C, and then the method returns false at
						// once.
						float proc = ((cos)*(gameObj.model.max_X) + ((gameObj.model.min_Y)/sin)) / edge_len;
						if (proc>0) {
							vrcholC[0] += edgeAB[0]*proc;
				    		vrcholC[1] += edgeAB[1]*proc;
				        	vrcholB[0] += edgeAB[0]*proc;
				        	vrcholB[1] += edgeAB[1]*proc;

							return false;
						}
					}
				}

			}

		} else {
			// Negative-angle mirror: (min_X, max_Y) is the top corner, and the roles of the A–D
			// and B–C ends are swapped.
			if( ( -( (gameObj.model.min_X) * (sin) + (gameObj.model.max_Y) * (cos)) ) > gameObj.position.y){
				return true;
			} else if (sin > -0.01f){
				return false;
			} else {
				float prvy = (gameObj.model.max_X)*(sin) + (gameObj.model.max_Y)*(cos);
				float druhy = (gameObj.model.min_X)*(sin) + (gameObj.model.min_Y)*(cos);

				if (prvy < 0) {
					float proc = (gameObj.position.y*(cos/sin)) / edge_len;
					vrcholB[0] -= edgeAB[0]*proc;
		    		vrcholB[1] -= edgeAB[1]*proc;
		        	vrcholC[0] -= edgeAB[0]*proc;
		        	vrcholC[1] -= edgeAB[1]*proc;
				}
				if ((prvy >= 0) &&  ((gameObj.position.y+prvy) < 0)) {
					float proc = ((gameObj.position.y+prvy)*(cos/sin)) / edge_len;
					vrcholC[0] -= edgeAB[0]*proc;
		    		vrcholC[1] -= edgeAB[1]*proc;
		        	vrcholB[0] -= edgeAB[0]*proc;
		        	vrcholB[1] -= edgeAB[1]*proc;
				}


				if (druhy >= 0) {
					if ((gameObj.position.y+druhy) >= 0) {
						float proc = (gameObj.position.y*(cos/sin)) / edge_len;
						vrcholA[0] -= edgeAB[0]*proc;
			    		vrcholA[1] -= edgeAB[1]*proc;
			        	vrcholD[0] -= edgeAB[0]*proc;
			        	vrcholD[1] -= edgeAB[1]*proc;
					}
					if ((druhy+gameObj.position.y) < 0) {
						// Here only a negative proc moves A and D.
						float proc = ((cos)*(gameObj.model.min_X) + ((gameObj.model.min_Y)/sin)) / edge_len;
						if (proc<0) {
							vrcholA[0] += edgeAB[0]*proc;
				    		vrcholA[1] += edgeAB[1]*proc;
				        	vrcholD[0] += edgeAB[0]*proc;
				        	vrcholD[1] += edgeAB[1]*proc;
						}
					}
				}

			}


		}

    // Every path that does not return earlier reports false.
    return false;
	}

	public void update(long frameTime) {
		// Example: frameTime 16 adds 0.0016. The wrap subtracts 1 only once, so one call adding
		// more than 1 leaves _delta above 1.
		_delta += frameTime / 10000.0F;
    	if (_delta > 1.0f)
    	{
    		_delta -= 1.0f;
    	}


        // Rotates each local corner about Y by uholOkoloY in radians, x' = x*cos + z*sin and z' =
        // -x*sin + z*cos, then adds position x and z; corner (1, 0) at π/2 becomes (0, -1) before
        // the offset. These writes discard anything otoceneOkoloZ did.
        vrcholA[0] = gameObj.position.x + (float)(_A[0]*Math.cos(this.gameObj.uholOkoloY) + _A[1]*Math.sin(this.gameObj.uholOkoloY));
    	vrcholA[1] = gameObj.position.z + (float)(-_A[0]*Math.sin(this.gameObj.uholOkoloY) + _A[1]*Math.cos(this.gameObj.uholOkoloY))  ;

        vrcholB[0] = gameObj.position.x + (float)(_B[0]*Math.cos(this.gameObj.uholOkoloY) + _B[1]*Math.sin(this.gameObj.uholOkoloY));
    	vrcholB[1] = gameObj.position.z + (float)(-_B[0]*Math.sin(this.gameObj.uholOkoloY) + _B[1]*Math.cos(this.gameObj.uholOkoloY))  ;

    	vrcholC[0] = gameObj.position.x + (float)(_C[0]*Math.cos(this.gameObj.uholOkoloY) + _C[1]*Math.sin(this.gameObj.uholOkoloY));
    	vrcholC[1] = gameObj.position.z + (float)(-_C[0]*Math.sin(this.gameObj.uholOkoloY) + _C[1]*Math.cos(this.gameObj.uholOkoloY))  ;

    	vrcholD[0] = gameObj.position.x + (float)(_D[0]*Math.cos(this.gameObj.uholOkoloY) + _D[1]*Math.sin(this.gameObj.uholOkoloY));
    	vrcholD[1] = gameObj.position.z + (float)(-_D[0]*Math.sin(this.gameObj.uholOkoloY) + _D[1]*Math.cos(this.gameObj.uholOkoloY))  ;


	}

	/**
	 * Projects the other box's corners, taken relative to this box's A, onto this box's unit axes
	 * AB and AD and compares each range with [0, edge length], then swaps roles. Example: own AB
	 * of length 4 and the other box projecting to [5, 7] gives minA 5 > 4, so false. Touching
	 * ranges count as overlap, and AB must be perpendicular to AD for four axes to suffice.
	 */
	public boolean bBoxOverlap(BoundingBox iny) {
		boolean vysledok = true;
		float axisA[] = new float[2];
		float axisB[] = new float[2];


		axisA[0] = vrcholB[0] - vrcholA[0];
		axisA[1] = vrcholB[1] - vrcholA[1];
		float edge_len = len2d(axisA);
		// A zero-length edge becomes a tiny length so normalising does not divide by zero.
		if(edge_len == 0)
    		edge_len = 0.0000001f;
		axisA[0] /= edge_len;
		axisA[1] /= edge_len;

		axisB[0] = vrcholD[0] - vrcholA[0];
		axisB[1] = vrcholD[1] - vrcholA[1];
		float edge_len2 = len2d(axisB);
		if(edge_len2 == 0)
    		edge_len2 = 0.0000001f;
		axisB[0] /= edge_len2;
		axisB[1] /= edge_len2;

		float pvertices[][] = new float[4][2];
		pvertices[0][0] = iny.vrcholA[0] - vrcholA[0]; pvertices[0][1] = iny.vrcholA[1] - vrcholA[1];
		pvertices[1][0] = iny.vrcholB[0] - vrcholA[0]; pvertices[1][1] = iny.vrcholB[1] - vrcholA[1];
		pvertices[2][0] = iny.vrcholC[0] - vrcholA[0]; pvertices[2][1] = iny.vrcholC[1] - vrcholA[1];
		pvertices[3][0] = iny.vrcholD[0] - vrcholA[0]; pvertices[3][1] = iny.vrcholD[1] - vrcholA[1];

    	float minA = findMinInVec4(dot2d(axisA,pvertices[0]),dot2d(axisA,pvertices[1]),dot2d(axisA,pvertices[2]),dot2d(axisA,pvertices[3]));
    	float maxA = findMaxInVec4(dot2d(axisA,pvertices[0]),dot2d(axisA,pvertices[1]),dot2d(axisA,pvertices[2]),dot2d(axisA,pvertices[3]));
    	if (minA > edge_len || maxA < 0 ){
    		return false;
    	}

    	float minB = findMinInVec4(dot2d(axisB,pvertices[0]),dot2d(axisB,pvertices[1]),dot2d(axisB,pvertices[2]),dot2d(axisB,pvertices[3]));
    	float maxB = findMaxInVec4(dot2d(axisB,pvertices[0]),dot2d(axisB,pvertices[1]),dot2d(axisB,pvertices[2]),dot2d(axisB,pvertices[3]));
    	if (minB > edge_len2 || maxB < 0 ){
    		return false;
    	}

		// Second half repeats the test on iny's axes with this box's corners relative to
		// iny.vrcholA, reusing the same arrays.
		axisA[0] = iny.vrcholB[0] - iny.vrcholA[0];
		axisA[1] = iny.vrcholB[1] - iny.vrcholA[1];
		edge_len = len2d(axisA);
		if(edge_len == 0)
    		edge_len = 0.0000001f;
		axisA[0] /= edge_len;
		axisA[1] /= edge_len;

		axisB[0] = iny.vrcholD[0] - iny.vrcholA[0];
		axisB[1] = iny.vrcholD[1] - iny.vrcholA[1];
		edge_len2 = len2d(axisB);
		if(edge_len2 == 0)
    		edge_len2 = 0.0000001f;
		axisB[0] /= edge_len2;
		axisB[1] /= edge_len2;

		pvertices[0][0] = vrcholA[0] - iny.vrcholA[0]; pvertices[0][1] = vrcholA[1] - iny.vrcholA[1];
		pvertices[1][0] = vrcholB[0] - iny.vrcholA[0]; pvertices[1][1] = vrcholB[1] - iny.vrcholA[1];
		pvertices[2][0] = vrcholC[0] - iny.vrcholA[0]; pvertices[2][1] = vrcholC[1] - iny.vrcholA[1];
		pvertices[3][0] = vrcholD[0] - iny.vrcholA[0]; pvertices[3][1] = vrcholD[1] - iny.vrcholA[1];

    	minA = findMinInVec4(dot2d(axisA,pvertices[0]),dot2d(axisA,pvertices[1]),dot2d(axisA,pvertices[2]),dot2d(axisA,pvertices[3]));
    	maxA = findMaxInVec4(dot2d(axisA,pvertices[0]),dot2d(axisA,pvertices[1]),dot2d(axisA,pvertices[2]),dot2d(axisA,pvertices[3]));
    	if (minA > edge_len || maxA < 0 ){
    		return false;
    	}

    	minB = findMinInVec4(dot2d(axisB,pvertices[0]),dot2d(axisB,pvertices[1]),dot2d(axisB,pvertices[2]),dot2d(axisB,pvertices[3]));
    	maxB = findMaxInVec4(dot2d(axisB,pvertices[0]),dot2d(axisB,pvertices[1]),dot2d(axisB,pvertices[2]),dot2d(axisB,pvertices[3]));
    	if (minB > edge_len2 || maxB < 0 ){
    		return false;
    	}

    	// vysledok never changes, so reaching here means no separating axis was found.
    	return vysledok;
	}

	private static float len2d(float[] vector){
		return (float)Math.sqrt(vector[0]*vector[0] + vector[1]*vector[1]);
	}

	private static float dot2d(float[] vec1, float[] vec2){
		return (vec1[0]*vec2[0] + vec1[1]*vec2[1]);
	}

	/**
	 * Larger of a and b against larger of c and d.
	 */
	public static float findMaxInVec4(float a, float b, float c, float d) {
		if (a < b) a = b; if (c < d) c = d;
		if (a < c) return c;
		return a;
	}
	/**
	 * Smaller of a and b against smaller of c and d.
	 */
	public static float findMinInVec4(float a, float b, float c, float d) {
		if (a > b) a = b; if (c > d) c = d;
		if (a > c) return c;
		return a;
	}

}

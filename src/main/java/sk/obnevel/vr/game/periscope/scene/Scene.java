/*
 * Holds the one shared game scene: the view's azimuth and polar angles, the sky-dome texture, a
 * day-time id, the active scenario, and a nested water plane that reads those angles. Each update
 * moves and clamps the angles from the headset, touch or buttons, animates the water, rebuilds the
 * polar rotation and passes the angles and a cleared grid to the scenario. render draws the water
 * in phase 1, solid scenario objects in phase 2 and transparent ones in phase 3. setScenario must
 * run before setOGL, loadAudio, update or render, which call the scenario without a null check.
 */
package sk.obnevel.vr.game.periscope.scene;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.renderer.ModelData;
import sk.obnevel.vr.game.periscope.renderer.ShaderHelper;
import sk.obnevel.vr.game.periscope.renderer.TextureHelper;
import sk.obnevel.vr.game.periscope.renderer.ViewPort;
import sk.obnevel.vr.game.periscope.rozhranie.Headset;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scenarios.TestScenario;
import sk.obnevel.vr.game.periscope.scene.util.UniformGrid;

public class Scene {

	/**
	 * Values for day_time; setOGL passes the value to the water shader's day_time uniform.
	 */
	public static final int NOON = 0, SUN_SET= 1, NIGHT = 2;
	/**
	 * Lazily created singleton; looseInstance drops it, so the next getInstance builds a fresh
	 * Scene with zeroed angles and no scenario.
	 */
	private static Scene instance;

	/**
	 * Vertical view angle in radians; update clamps it and converts it to degrees for
	 * _scenePolarMatrix.
	 */
	public float polara;
	private Scenario scenario;
	private int day_time = NOON;
	/**
	 * One-element array so glDeleteTextures can take it directly; WaterPlane binds this texture to
	 * unit 1.
	 */
	public int[] _skyDomeTex = new int[1];
	/**
	 * Horizontal view angle in radians, kept within [-1.5, 1.5] by update.
	 */
	public float azimut = 0;
	/**
	 * Rotation about the x axis by polara, rebuilt on every unpaused update.
	 */
	public final float[] _scenePolarMatrix = new float[16];
	/**
	 * Emptied each update before the scenario's update receives it.
	 */
	private UniformGrid _grid = new UniformGrid();
	/**
	 * Inner class instance, so it reads this Scene's polara, azimut, day_time and _skyDomeTex.
	 */
	private WaterPlane _voda= new WaterPlane("textures/water_bump7.png");
	
	protected Scene() {

	}

	public static Scene getInstance() {
		if (instance == null) {
			instance = new Scene();
		}
		return instance;
	}
	
	public static void looseInstance () {
		instance = null;
	}

	public Scenario getScenario() {
		return scenario;
	}

	public void setSkyDome(Context context, String textureURL) {
		_skyDomeTex[0] = TextureHelper.loadTexture(context, textureURL);
	}

	public void setDayColor(int daycolor) {
		this.day_time = daycolor;
	}

	public int getDayColorID() {
		return day_time;
	}
		
	/**
	 * The water shader reads day_time only here, so setDayColor must come before this call to take
	 * effect.
	 */
	public void setOGL(Context context){
		scenario.setOGL();
		_voda.setOGL(context);
	}
	
	public void unsetOGL () {
		if (scenario == null)
			return;
		// The first exception aborts the remaining deletions, so a throw in scenario.unsetOGL
		// leaves the water and sky textures undeleted.
		try {
			scenario.unsetOGL();
			_voda.unsetOGL();
			GLES20.glDeleteTextures(1, _skyDomeTex, 0);
		} catch (Exception e) {
			Log.d("debug","Exception : " + e.getMessage());
		}
	}
	
	public void loadAudio () {
		scenario.loadSounds ();
	}
	
	public void unloadAudio () {
		if (scenario == null)
			return;
		scenario.unloadSound();
	}
	
	/**
	 * Button steering adds 0.0001 per unit of ddelta, so a ddelta of 16 turns the view by 0.0016
	 * rad.
	 */
	public void update (long ddelta){
		
		// Returning here also freezes the water animation and skips the polar matrix rebuild.
		if (GameVars.gamePaused) {
			return;
		}
		
		// In VR mode the headset handles the move and only azimut is clamped; polara keeps
		// whatever value it has.
		if (GameVars.VR_MODE) {
			
			Headset.getInstance().processHeadMove(ddelta);
			if (this.azimut < -1.5f)
				this.azimut = -1.5f;
			else if (this.azimut > 1.5f)
				this.azimut = 1.5f;
			
		} else {
			
			// In AR mode touch and buttons are added on top of the head move.
			if (GameVars.AR_MODE) {
				Headset.getInstance().processHeadMove(ddelta);
			}
			
			this.azimut += UserInterface.getInstance().getTouchDeltaAzim(ddelta);
			this.polara += UserInterface.getInstance().getDelta_touch_polar(ddelta);

			// If both buttons are held, right wins over left, and up wins over down below.
			if (GameVars.BUTTON_RIGHT) {
				this.azimut += 0.0001f * ddelta;
			} else if (GameVars.BUTTON_LEFT) {
				this.azimut -= 0.0001f * ddelta;
			}
			
			if (GameVars.BUTTON_UP) {
				this.polara -= 0.0001f * ddelta;
			} else if (GameVars.BUTTON_DOWN) {
				this.polara += 0.0001f * ddelta;
			}
			
			// Example: azimut 1.7 becomes 1.5 and -2.0 becomes -1.5.
			if (this.azimut < -1.5f)
				this.azimut = -1.5f;
			else if (this.azimut > 1.5f)
				this.azimut = 1.5f;
			// The AR range scales with sensitivity, e.g. 2 gives [-1.0, 0.8]; otherwise the range
			// is fixed at [-0.09, 0.045].
			if (GameVars.AR_MODE) {
				if (this.polara < -0.5f *GameVars.AR_POLARA_SENSITIVITY)
					this.polara = - 0.5f * GameVars.AR_POLARA_SENSITIVITY;
				else if (this.polara > 0.40f *GameVars.AR_POLARA_SENSITIVITY)
					this.polara = 0.40f * GameVars.AR_POLARA_SENSITIVITY;
			} else {
				if (this.polara < -0.09f)
					this.polara = -0.09f;
				else if (this.polara > 0.045f)
					this.polara = 0.045f;
			}
		}
				
		// Runs after clamping, so the water's polara and azimut uniforms get the final values.
		_voda.update(ddelta);
		_grid.clearGrid();
		
		Matrix.setIdentityM(_scenePolarMatrix, 0);
		// Matrix.rotateM takes degrees, hence the conversion from radians.
		Matrix.rotateM(_scenePolarMatrix, 0, Headset.radToDeg(this.polara), 1f, 0.0f, 0.0f);
		
		scenario.update(ddelta, azimut ,  polara, _grid);
	}
	
	/**
	 * Builds the scenario class found at scenario_number through its constructor taking a
	 * GameActivity.
	 */
	public void setScenario(GameActivity context) {
		int scen_num = context.scenario_number;
		Scenario scen;
		
		try {
			scen = GameVars.SCENARIOS.get(scen_num).getDeclaredConstructor(GameActivity.class).newInstance(context);
		} catch (Exception e) {
			// On any failure (bad index, missing constructor, throwing constructor) the activity
			// is finished, but a TestScenario is still set so later calls don't meet a null
			// scenario.
			context.finish();
			scen = new TestScenario (context);
		}

		scenario = scen;
	}

	public void loadScenario () {
		if (scenario == null)
			return;
		scenario.load ();
	}
	

	public void pause () {
		if (scenario == null)
			return;
		scenario.pause();
	}

	public void unpause () {
		if (scenario == null)
			return;
		scenario.unpause();
	}


	public void render(float[] projectionMatrix, float[] viewMatrix, int phase) {

		switch (phase) {
			case 1:
				
				// The blue clear color is still set while _voda.draw clears, then it is reset to
				// black for later clears.
				GLES20.glClearColor(0.12f, 0.2f, 0.85f, 0.0f);
    			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				_voda.draw(projectionMatrix, viewMatrix);
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
				break;
			case 2:

				// Phase 2 starts from cleared color and depth buffers.
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				scenario.renderSolid(projectionMatrix, viewMatrix);
				break;
			case 3:
				// The transparent pass's result is stored in ViewPort.pass3.
				ViewPort.pass3 = scenario.renderTransparent(projectionMatrix, viewMatrix);
				break;
			default:
				
				break;
		}
	}

	public void setPolar (float newpolar){
		this.polara = newpolar;
	}
	
	public void setAzimut(float az) {
		this.azimut = az;
	}
	
	public class WaterPlane {
		
		private static final int VERTEX_SIZE = 12;
		private int[] _bumpMapTex = new int[1];
		private String textureURL;

		private int _program;
		private int _aPositionLocation;
		private int _uTextureUnit1Location;
		private int _uTextureUnit2Location;
		private int _uDeltaTexLocation;
		/**
		 * Slot 0 holds the vertex buffer, slot 1 the index buffer.
		 */
		private int[] _viPrtDataBuffers = new int[2];
		private int _uMMatrixLocation;
		private int _uPMMatrixLocation;
		private int _uAzimutLoc;
		private int _uPolaraLoc;
		private int _daycoloc;

		private int vertexShader;
		private int fragmentShader;
		private final float[] _modelProjectionMatrix = new float[16];
		
		 /**
		  * A trapezoid on y = 0, 2 units wide at z = 5 and 50 units wide at z = -80.
		  */
		 private final float[] vertices={
	                -1.0f, 0.0f,  5.00f,
	                 1.0f, 0.0f,  5.00f,
	                 25.0f, 0.0f, -80.0f,
	                -25.0f, 0.0f, -80.0f
	                };

	    private FloatBuffer vertexBuffer;
	    /**
	     * Two triangles, 0-1-2 and 0-2-3, covering the trapezoid.
	     */
	    private final short[]  indices = {0,1,2,0,2,3};
	    private ShortBuffer indexBuffer;						// buffer holding indices.
		private float _delta = 0;
	    
	    public WaterPlane (String textureURL) {
	    	this.textureURL = textureURL;
	    	
	    	// GL uploads need direct buffers in native byte order.
	    	ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * ModelData.BYTES_PER_FLOAT);
	        bb.order(ByteOrder.nativeOrder());

	        vertexBuffer = bb.asFloatBuffer();
	        vertexBuffer.put(vertices);
	        // Rewound so glBufferData reads from the first element.
	        vertexBuffer.position(0);

	        ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * ModelData.BYTES_PER_SHORT);
	        dlb.order(ByteOrder.nativeOrder());
	        indexBuffer = dlb.asShortBuffer();
	        indexBuffer.put(indices);
	        indexBuffer.position(0);
	        
	    }
	    
	    public void loadTexture (Context context) {
	    	_bumpMapTex[0] = TextureHelper.loadTexture(context, textureURL);
	    }
	    
	    public void unsetOGL(){
			GLES20.glDeleteProgram(_program);
			GLES20.glDeleteShader(this.vertexShader);
			GLES20.glDeleteShader(this.fragmentShader);
			GLES20.glDeleteTextures(1, _bumpMapTex , 0);
			GLES20.glDeleteBuffers(2, _viPrtDataBuffers, 0);
		}	

	    public void setOGL(Context context) {
			
			String vertexShaderSource = ShaderHelper.readTextFileFromAsset(context, "shaders/water.vert");
			String fragmentShaderSource = ShaderHelper.readTextFileFromAsset(context, "shaders/water.frag");
			this.vertexShader = ShaderHelper.compileVertexShader(vertexShaderSource);
			this.fragmentShader = ShaderHelper.compileFragmentShader(fragmentShaderSource);
			_program = ShaderHelper.linkProgram(vertexShader, fragmentShader);
			ShaderHelper.validateProgram(_program);
			// The program must be in use for the glUniform calls below to reach it.
			GLES20.glUseProgram(_program);
			_aPositionLocation = GLES20.glGetAttribLocation(_program, "a_Position");
			_uTextureUnit1Location = GLES20.glGetUniformLocation(_program, "u_TextureUnit1");
			_uTextureUnit2Location = GLES20.glGetUniformLocation(_program, "u_TextureUnit2");
			_uPMMatrixLocation = GLES20.glGetUniformLocation(_program, "u_Matrix");
			_uDeltaTexLocation = GLES20.glGetUniformLocation(_program, "delta");
			_uMMatrixLocation = GLES20.glGetUniformLocation(_program, "u_modelMatrix");
			_uAzimutLoc = GLES20.glGetUniformLocation(_program, "azimut");
			_uPolaraLoc = GLES20.glGetUniformLocation(_program, "polara");
			_daycoloc = GLES20.glGetUniformLocation(_program, "day_time");
			
			int uMDeltaLocation = GLES20.glGetUniformLocation(_program, "M_DELTA");
		   	// For example, a resolution of 1024 gives 1.5 / 512, about 0.00293.
		   	GLES20.glUniform1f(uMDeltaLocation, 1.5f/(GameVars.VIEW_PORT_RESOLUTION/2));
		   	
		   	GLES20.glUniform1i(_daycoloc, day_time);
			
			GLES20.glGenBuffers(2, _viPrtDataBuffers, 0);
		
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _viPrtDataBuffers[0]);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.length * ModelData.BYTES_PER_FLOAT, vertexBuffer, GLES20.GL_STATIC_DRAW);
			
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _viPrtDataBuffers[1]);
			GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * ModelData.BYTES_PER_SHORT, indexBuffer, GLES20.GL_STATIC_DRAW);
			
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _viPrtDataBuffers[0]);
			GLES20.glVertexAttribPointer(_aPositionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
			GLES20.glEnableVertexAttribArray(_aPositionLocation);
			
			// Sampler 1 reads unit 0 (bump map) and sampler 2 reads unit 1 (sky dome), matching
			// the binds in draw.
			GLES20.glUniform1i(_uTextureUnit1Location, 0);
			GLES20.glUniform1i(_uTextureUnit2Location, 1);
		   
			// Unbinding leaves the attribute pointer on the buffer bound when it was set.
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			loadTexture(context);

		}
	    
		public void update(long ddelta) {
			// _delta cycles through [0, 4]: a ddelta of 16 adds 0.0008, so one cycle takes 80000
			// units of ddelta.
			_delta += ((float)ddelta)/20000f;
			
			if (_delta > 4f) {
				_delta -= 4f;
			}
			
			GLES20.glUseProgram(_program);
			GLES20.glUniform1f(_uDeltaTexLocation, _delta);
			GLES20.glUniform1f(_uPolaraLoc, polara);
			// The shader gets a shifted, negated azimuth: azimut 0 sends pi/2, about 1.571.
			GLES20.glUniform1f(_uAzimutLoc, -azimut+ (float)Math.PI/2f);
		}
		
		/**
		 * Scene.render passes its projection matrix as vp and its view matrix as modelMatrix.
		 */
		public void draw(float [] vp, float[] modelMatrix) {
			GLES20.glUseProgram(_program);

			Matrix.multiplyMM(_modelProjectionMatrix, 0, vp, 0, modelMatrix, 0);
			GLES20.glUniformMatrix4fv(_uPMMatrixLocation, 1, false, _modelProjectionMatrix, 0);
			GLES20.glUniformMatrix4fv(_uMMatrixLocation, 1, false, modelMatrix, 0);
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _bumpMapTex[0]);
			 
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _skyDomeTex[0]);
			// Clears after the texture binds and before the draw, so nothing drawn earlier in this
			// target survives.
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _viPrtDataBuffers[0]);
			// The pointer is set again because other programs may have changed attribute state
			// since setOGL.
			GLES20.glVertexAttribPointer(_aPositionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
			GLES20.glEnableVertexAttribArray(_aPositionLocation);
			
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _viPrtDataBuffers[1]);
			GLES20.glDrawElements ( GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, 0);
			
			// Leaves the default framebuffer bound for whatever is drawn next.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
	    
	    
	}

}

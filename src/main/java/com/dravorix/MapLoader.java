/*
 * Turns the .hmp JSON maps into assets and scene actors in two stages. loadAssets walks every
 * layer of every map and queues the images they name into MainGame.assets, along with fixed lists
 * of atlases, sounds and the music. loadActors and loadGroup later build SpriteActors from one
 * named layer, fetching those textures and creating Box2D bodies in MainGame.world. loadActors
 * therefore needs the assets finished loading and MainGame.world already made.
 */
package com.dravorix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Reads the game's maps (.hmp, JSON). Each layer is an array of actors: name (else the layer's),
 * region (an image), x and y (bottom left, in pixels), width and height (else the region's), and
 * an optional body centred on the actor.
 */
final class MapLoader {
	
	private static final String[] MAPS = {"main.hmp", "game.hmp"};
	private static final String[] ATLASES = {"number.atlas", "man.atlas", "power.atlas"};
	private static final String[] SOUNDS = {"sndPush.mp3", "sndTime.mp3", "sndGameOver.mp3", "sndBoard.mp3",
			"sndBoardOver.mp3", "sndGround.mp3", "sndBasket.mp3"};
	
	/**
	 * Queues every image the maps name, the atlases, the sounds and the music. Unless async, waits
	 * until all are loaded.
	 */
	static void loadAssets(boolean async) {
		for (int i = 0; i < MAPS.length; i++) {
			// Here each map is parsed only to collect region names: the root's children are
			// layers, and each layer's children are actors.
			for (JsonValue layer = new JsonReader().parse(Gdx.files.internal(MAPS[i])).child; layer != null; layer = layer.next) {
				for (JsonValue v = layer.child; v != null; v = v.next) {
					if (v.has("region")) MainGame.assets.load(v.getString("region"), Texture.class);
				}
			}
		}
		for (int i = 0; i < ATLASES.length; i++) {
			MainGame.assets.load(ATLASES[i], TextureAtlas.class);
		}
		for (int i = 0; i < SOUNDS.length; i++) {
			MainGame.assets.load(SOUNDS[i], Sound.class);
		}
		MainGame.assets.load("hiphop.mp3", Music.class);
		
		if (!async) MainGame.assets.finishLoading();
	}
	
	/**
	 * Makes every actor of a layer, with its body in MainGame.world where the map gives one, and
	 * adds them to parent. Buttons (names starting "btn") get MainGame.controlListener.
	 */
	static Array loadActors(String name, JsonValue map, Group parent) {
		Array actors = new Array();
		for (JsonValue v = map.get(name).child; v != null; v = v.next) {
			SpriteActor a = new SpriteActor(v.getString("name", name), v.getFloat("x", 0), v.getFloat("y", 0),
					v.has("region") ? new TextureRegion(MainGame.assets.get(v.getString("region"), Texture.class)) : null);
			// Only width is tested, so an entry that gives width must also give height, which is
			// read with no default.
			if (v.has("width")) a.setSize(v.getFloat("width"), v.getFloat("height"));
			
			JsonValue b = v.get("body");
			if (b != null) {
				BodyDef def = new BodyDef();
				def.type = BodyType.valueOf(b.getString("type", "StaticBody"));
				// Pixels become metres at 32 per metre, and Box2D places a body by its centre: an
				// actor at (64, 32) sized 64x32 gets its body at (3, 1.5).
				def.position.set((a.getX() + a.getWidth() / 2) / 32f, (a.getY() + a.getHeight() / 2) / 32f);
				a.body = MainGame.world.createBody(def);
				a.body.setUserData(a);
				
				Shape shape;
				if (b.getString("shape", "box").equals("circle")) {
					shape = new CircleShape();
					// Box2D shapes take half sizes, hence the division by 64, half of 32: a 64 px
					// wide actor gets a radius of 1 m. A circle uses the width only.
					shape.setRadius(a.getWidth() / 64f);
				} else {
					shape = new PolygonShape();
					((PolygonShape) shape).setAsBox(a.getWidth() / 64f, a.getHeight() / 64f);
				}
				FixtureDef f = new FixtureDef();
				f.shape = shape;
				f.isSensor = b.getBoolean("sensor", false);
				f.density = b.getFloat("density", 1);
				f.friction = b.getFloat("friction", 0.2f);
				f.restitution = b.getFloat("restitution", 0);
				a.body.createFixture(f);
				// Box2D copies the shape into the fixture, so the shape can be disposed right
				// after createFixture.
				shape.dispose();
			}
			
			// An entry with no name takes the layer's name, so in a layer whose name starts with
			// "btn" every unnamed entry gets the button listener.
			if (a.getName().startsWith("btn")) a.addListener(MainGame.controlListener);
			parent.addActor(a);
			actors.add(a);
		}
		return actors;
	}
	
	/**
	 * Makes a hidden group, named after the layer, of the layer's actors.
	 */
	static Group loadGroup(String name, JsonValue map, Group parent) {
		Group g = new Group();
		g.setName(name);
		// The group starts hidden, and loadGroup leaves it to the caller to show it.
		g.setVisible(false);
		loadActors(name, map, g);
		parent.addActor(g);
		return g;
	}
}

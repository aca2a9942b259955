/*
 * A scene2d actor that draws one texture region or an animation frame, and can follow a Box2D body
 * by copying its position and angle on every act. stateTime grows on every act, and the animation
 * frame is picked from it at draw time. active is set and read by other code; this class never
 * reads it.
 */
package com.dravorix;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;

/**
 * Draws its animation's frame at stateTime, or else its region. An actor with a body follows it:
 * its centre is the body position times 32. One with neither draws nothing but still takes
 * touches over its size.
 */
final class SpriteActor extends Actor {
	
	Body body;
	TextureRegion region;
	Animation animation;
	float stateTime;
	boolean active;
	
	SpriteActor(String name) {
		setName(name);
	}
	
	SpriteActor(String name, float x, float y, TextureRegion region) {
		this(name);
		this.region = region;
		setPosition(x, y);
		// With no region the size stays 0x0 until a caller sets one.
		if (region != null) setSize(region.getRegionWidth(), region.getRegionHeight());
	}
	
	final void setAlpha(float a) {
		getColor().a = a;
	}
	
	/**
	 * Scale and rotation work round the centre unless a caller moves the origin.
	 */
	@Override
	protected final void sizeChanged() {
		setOrigin(Align.center);
	}
	
	@Override
	public final void act(float delta) {
		super.act(delta);
		// stateTime advances even with no animation, so an animation assigned later starts part
		// way through unless stateTime is reset.
		stateTime += delta;
		
		if (body != null) {
			// Converts the body's centre in metres back to bottom-left pixels: a body at (3, 1.5)
			// with size 64x32 puts the actor at (64, 32).
			setPosition(body.getPosition().x * 32 - getWidth() / 2, body.getPosition().y * 32 - getHeight() / 2);
			setRotation(body.getAngle() * MathUtils.radiansToDegrees);
		}
	}
	
	@Override
	public final void draw(Batch batch, float parentAlpha) {
		TextureRegion r = animation != null ? (TextureRegion) animation.getKeyFrame(stateTime) : region;
		if (r != null) {
			Color c = getColor();
			// Multiplying by parentAlpha makes a fading group fade its children as well; setAlpha
			// changes only this actor's own alpha.
			batch.setColor(c.r, c.g, c.b, c.a * parentAlpha);
			batch.draw(r, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
		}
	}
}

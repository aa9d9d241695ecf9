/**
 * Callback type of SpriteAnimator's callback field. Nothing calls through it, so it declares
 * no methods.
 */
public interface AnimationListener {
}

// Stand-in for the Curios mod's player render layer (top.theillusivec4.curios.client.render.CuriosLayer),
// which draws the accessories; the stand-in draws nothing.
package top.theillusivec4.curios.client.render;

public class CuriosLayer {
}

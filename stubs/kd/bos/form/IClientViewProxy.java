// Stand-in for the host platform's client view proxy (the view itself serves as it here).
package kd.bos.form;

public interface IClientViewProxy {
}

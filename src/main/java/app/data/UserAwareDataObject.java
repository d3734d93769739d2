package app.data;

import utils.CalendarUtils;
import utils.NumberUtils;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

public class UserAwareDataObject extends XoneDataObject {

	public UserAwareDataObject(XoneDataCollection _dc) {
		super(_dc);
	}
	
	//Helper method
	@Override
	public void put(String _n, long n) {
		// The long is boxed so it passes through the override below and triggers the current-user
		// handling.
		put(_n, Long.valueOf(n));
    }

	@Override
	//Cada vez que se asociar el id del usuario, se asume que se quiere cambiar el usuario actual
	public void put(String _n, Object _v) {
		// Guardar el valor
		super.put(_n, _v);
		
		// Si se asigna el usuario actual
		if (_n.equals("MAP_IDCURRENTUSER")) {
			if (CalendarUtils.isNumeric(_v)) {
				long l = NumberUtils.toLong(_v);
				
				// Only a positive numeric id changes the current user, yet onCurrentUserChanged
				// runs for any value put under this key.
				if (l > 0) {
					this.getOwnerApp().setCurrentUserId(l);
					
					//Cada vez que se cambie el usuario, actualizar los niveles en el objeto de aplicación
        			if (this.getOwnerApp().getUser() != null) {
        				XoneDataObject oUser = this.getOwnerApp().getUser();
        				
        				this.SetPropertyValue("MAP_SYS_USERLEVEL1", oUser.get("%LEVEL1"));
        				this.SetPropertyValue("MAP_SYS_USERLEVEL2", oUser.get("%LEVEL2"));
        				
        				Object _l3 = oUser.get("%LEVEL3");
        				this.SetPropertyValue("MAP_SYS_USERLEVEL3", _l3);
        				boolean bIsAdmin = CalendarUtils.isNumeric(_l3) && 
        								   NumberUtils.toLong(_l3) != 0;

        				Object _r = oUser.get("DERECHOS");
        				// All low 8 bits set also means admin: 255 or 511 qualifies, 254 does not.
        				if ((NumberUtils.toLong(_r) & 255) == 255)
        					bIsAdmin = true;
        				
        				this.SetPropertyValue("MAP_SYS_DERECHOS", _r);
        				
        				//Lo seteo como long
        				this.SetPropertyValue("MAP_SYS_USERISADMIN", Long.valueOf(bIsAdmin ? 1 : 0));
        			}
				}
			}
			
			this.getOwnerApp().onCurrentUserChanged();
		}
	}
}

<%-- the portal needs no script of its own: the layout loads the menu --%>

<%@ taglib uri="urn:com.cj.smart" prefix="x" %>
<form><input name="text"></form>
<x:smart>${param.text}</x:smart>

This folder holds an app definition that the launcher copies and opens.
